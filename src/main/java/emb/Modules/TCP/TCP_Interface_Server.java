/*
 * Contract for a TCP server started by init with a Context and a port.
 */
package emb.Modules.TCP;

import android.content.Context;

public interface TCP_Interface_Server {
	
	public void init(Context vcontext, int vport);
	
			

}
