// Stand-in for the host platform: marks a plug-in of a list page.
package kd.bos.list.plugin;

public interface IListPlugin {
}
