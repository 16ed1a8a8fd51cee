/*
 * Stand-in for the update server's SDK: what the server offers.
 */
package and.update.connect;

public class UpdateMsg {
	public String softVer;
	public String memo;
	public String softUrl;
}
