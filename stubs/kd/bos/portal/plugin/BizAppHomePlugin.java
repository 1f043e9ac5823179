// Stand-in for the host platform: the base of an application's home page plug-in.
package kd.bos.portal.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {
}
