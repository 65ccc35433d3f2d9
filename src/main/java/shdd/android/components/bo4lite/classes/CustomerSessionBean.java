/*
 * One public field holding the session id; nothing validates it.
 */
package shdd.android.components.bo4lite.classes;

/** Answer of the licence server's social login (JSON): the session of the signed-in customer. */
public class CustomerSessionBean
{
	public String sessionId;
}
