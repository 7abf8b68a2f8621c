/*
 * Tests pass an instance wherever library code takes a Handler, then wait on got.size() and filter
 * with of().
 */
package emb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** A handler on the main looper that keeps a copy of each message the library sends it. */
public class Messages extends Handler {
	public final List<Message> got = new ArrayList<Message>();

	public Messages() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// Message.obtain copies the message because the Looper recycles the original after
		// handleMessage returns.
		got.add(Message.obtain(msg));
	}

	/** The messages with this what and arg1. */
	public List<Message> of(int what, int arg1) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : got) {
			if (m.what == what && m.arg1 == arg1) {
				list.add(m);
			}
		}
		return list;
	}
}
