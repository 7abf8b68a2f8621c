/*
 * Shows the app's main screen: a ViewPager whose pages come from ControleDeTelas, starting on page
 * 0, plus an ANR logger attached at creation. Analytics tracking is started in onStart and stopped
 * in onStop, so each visible period is reported once. The action-bar "opcoes" item opens a popup
 * menu whose clicks come back to onMenuItemClick, which opens the Sobre screen, an email chooser
 * for reporting errors, or the app's store page. Leaving requires two back presses within 4000 ms.
 */
package br.tech.UI;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import br.tech.Fragments.Adapter.ControleDeTelas;
import br.tech.Sobre;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;

import emb.Logs.Elog;

public class Main extends FragmentActivity implements PopupMenu.OnMenuItemClickListener {

	ControleDeTelas controleDeTelas;
	ViewPager viewPager;
	public String CATEGORIA = "Main";
	public EasyTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_main);

		// The adapter is given the support fragment manager, so every page it supplies is a
		// support Fragment managed by this activity.
		controleDeTelas = new ControleDeTelas(this.getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(controleDeTelas);
		viewPager.setCurrentItem(0);

		/*
		 * Debugger to catch Application Not Responding (ANR)
		 */
		Elog.getLogANR (this, getPackageName());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// The field is refreshed on every start and holds the same instance that activityStart was
		// just called on.
		tracker = EasyTracker.getInstance(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart so the tracker sees when the activity stops being
		// visible.
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it stays 0 until the
	 * first press.
	 */
	private long lastBackPressed;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(CATEGORIA, this.getApplicationContext().getPackageName()
				+ " onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true is what makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(CATEGORIA, this.getApplicationContext().getPackageName()
				+ " onOptionsItemSelected");
		// Handle presses on the action bar items
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			Log.d(CATEGORIA, this.getApplicationContext().getPackageName()
					+ " button Home Pressed");
			break;
		case R.id.opcoes:
			// The popup is anchored to the action-bar view of the clicked item, and this activity
			// is the listener, so popup choices reach onMenuItemClick.
			View menuPopup = findViewById(R.id.opcoes);
			PopupMenu popup = new PopupMenu(this, menuPopup);
			popup.setOnMenuItemClickListener(this);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.opcoes, popup.getMenu());
			popup.show();
			break;
		default:
			break;
		}

		// Every item, handled or not, ends with the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("ShowToast")
	@Override
	public void onBackPressed() {
		Log.d(CATEGORIA, this.getApplicationContext().getPackageName()
				+ " onBackPressed .");
		// lastBackPressed starts at 0, so the first press always shows the hint. A second press
		// within 4000 ms finishes the activity.
		if (lastBackPressed < System.currentTimeMillis() - 4000) {
			Toast.makeText(this, "Para sair pressione novamente", Toast.LENGTH_LONG).show();
			// The window restarts from this press, so a third slow press shows the hint again
			// instead of exiting.
			lastBackPressed = System.currentTimeMillis();
		} else {
			// Example: hint shown at 10000 ms and next press at 13000 ms; 10000 is not below 13000
			// - 4000 = 9000, so the activity finishes.
			finish();
		}
		Log.d(CATEGORIA, this.getApplicationContext().getPackageName() + "onBackPressed Fim");
	}

	/**
	 * Turns a missing handler into a false return instead of an ActivityNotFoundException, which
	 * lets the rating option try a second URI.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}

	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// The ids handled here come from the R.menu.opcoes popup inflated in
		// onOptionsItemSelected.
		switch (menuItem.getItemId()) {

		case R.id.sobre:
			startActivity(new Intent(this.getApplicationContext(), Sobre.class));
			return true;

		case R.id.relatar_erro:

			// The message/rfc822 type limits the chooser to apps that handle email; recipient,
			// subject and body are prefilled.
			Thread relatar = new Thread() {
				@Override
				public void run() {
					super.run();
					String endereco = "contato@app.example";
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { endereco });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Erro no App BusTime Pocos");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Relate seu erro aqui...");
					startActivity(Intent.createChooser(emailIntent, "Relatar Erro"));
				}
			};

			relatar.start();
			// Returns at once; the thread starts the chooser on its own.
			return true;

		case R.id.avaliar:

			Thread avaliar = new Thread() {
				@Override
				public void run() {
					super.run();
					String thisUri = "br.tech.bustime";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market: scheme is tried first so a store app on the device opens the
					// page directly.
					intent.setData(Uri.parse("market://details?id="	+ thisUri));
					if (!MyStartActivity(intent)) {
						// Used only when no app handles the market: URI; the same intent is reused
						// with a web address.
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + thisUri));
						if (!MyStartActivity(intent)) {
						}
					}
				}
			};

			avaliar.start();

			return true;

		default:
			// Unknown ids return false, leaving the click unconsumed.
			return false;
		}
	}
}
