// Stand-in for the host platform: the submit operation's class. The stand-in runs every operation as a
// FormOperate named by its key, so its submit is told by the key "submit".
package kd.bos.entity.operate;

public class Submit {
}
