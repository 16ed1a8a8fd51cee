/*
 * Stand-in for the update server's SDK: the app that the server offers to bind.
 */
package and.update.connect;

public class BindInfo {
	public String title;
	public String url;
}
