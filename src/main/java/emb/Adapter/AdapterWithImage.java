/*
 * Binds a list of User objects to rows holding a title, a description and an icon, taking the view
 * ids from findBy rather than from the layout. findBy has to be called before rows are first
 * built, because new rows look up their views by those ids and keep them in a UserHolder in the
 * row's tag. A tap on a row's icon posts a Message to the given Handler with what
 * Familia.COMPONENTES, arg1 Arg1.IMAGE, arg2 0 and a Bundle with the row's position, title,
 * description and image. The position-based getters and setters read and change the User objects
 * in the shared list without calling notifyDataSetChanged.
 */
package emb.Adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import emb.List.User;
import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.util.ArrayList;

public class AdapterWithImage extends ArrayAdapter<User> {
	
	int layoutResourceId;
	Context context;
	/**
	 * The constructor replaces this empty list with the caller's list, which is also the list
	 * passed to ArrayAdapter, so both work on the same objects.
	 */
	ArrayList<User> data = new ArrayList<User>();
	private Bundle bundle;
	private Message msg;
	/**
	 * Receives one message per icon tap.
	 */
	private Handler handler;
	/**
	 * text, descricao and icone are view ids stored by findBy and used only when a new row is
	 * inflated.
	 */
	private int pos, text, descricao, icone;
	User user;

	public AdapterWithImage(Context context, int layoutResourceId, ArrayList<User> data, Handler handler) {
		super(context, layoutResourceId, data);
		this.handler = handler;
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserHolder holder = null;

		bundle = new Bundle();
		bundle.putInt("Pos", position);
		
		// A row is inflated only when there is no recycled view to reuse; recycled rows get their
		// views from the tag instead of searching again. The cast means the context must be an
		// Activity.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new UserHolder();
			holder.textTitle = (TextView) row.findViewById(text);
			holder.textDescricao = (TextView) row.findViewById(descricao);	
			holder.imIcon = (ImageView) row.findViewById(icone);
			row.setTag(holder);
		} else {
			holder = (UserHolder) row.getTag();
		}

		user = data.get(position);
		
		holder.textTitle.setText(user.getTitle());
		holder.textDescricao.setText(user.getDescricao());
		holder.imIcon.setImageResource(user.getImage());
		// Stores the list index on the User each time it is bound, so it follows the row's current
		// position.
		user.setPosition(position);
		// A new listener is set on every bind, replacing the one on a recycled row, so the
		// captured position always matches the row now shown.
		holder.imIcon.setOnClickListener(new View.OnClickListener() {

			
			@Override		
			public void onClick(View v) {
				msg = new Message();
				msg.what = Familia.COMPONENTES;
				msg.arg1 = Arg1.IMAGE;
				msg.arg2 = 0;
				
				Bundle bundle = new Bundle();
				bundle.putInt("Pos", position);
				bundle.putInt("Position", position);
				// Values are read from the list at click time, so changes made through the setters
				// after binding are what the handler receives.
				bundle.putString("Title", data.get(position).getTitle());
				bundle.putString("Descricao", data.get(position).getDescricao());
				bundle.putInt("Image", data.get(position).getImage());
				
				msg.setData(bundle);				
				handler.sendMessage(msg);
			}
		});
		return row;
	}

	
	// Informa ao adapter para buscar por rótulos
	public void findBy(int text, int descricao, int icone) {
		// Only new rows use these ids; rows already cached in tags keep the views they found
		// before.
		this.text = text;
		this.descricao = descricao;
		this.icone = icone;
	}

	public boolean setIcon(int position, int icon) {
		// The setters and getters index the list directly, so a position outside 0 to size-1
		// throws IndexOutOfBoundsException; each setter returns true whenever it does not throw.
		data.get(position).setImage(icon);
		return true;
	}

	public boolean setTitle(int position, String title) {
		data.get(position).setTitle(title);
		return true;
	}

	public boolean setDescricao(int position, String descricao) {
		data.get(position).setDescricao(descricao);
		return true;
	}

	public int getIcon(int position) {
		return data.get(position).getImage();
	}

	public String getTitle(int position) {
		return data.get(position).getTitle();
	}

	public String getDescricao(int position) {
		return data.get(position).getDescricao();
	}

	/**
	 * Caches a row's views so a recycled row skips findViewById.
	 */
	static class UserHolder {
		TextView textTitle, textDescricao;
		ImageView imIcon;
	}
	
}
