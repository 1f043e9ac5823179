// Stand-in for the host platform: a list asks for its data provider.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
