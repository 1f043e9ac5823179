// Stand-in for the host platform: the paddings of a control's style (set and shown as margins are).
package kd.bos.metadata.form;

public class Padding extends Margin {
}
