/*
 * Unit checks of small emb helpers under Robolectric: DataHora against a clock fixed through
 * SystemClock, Criar's file helpers, ListColor's toggle on click, the two image adapters posting
 * icon clicks to a Messages handler, and ItemListView's getters for each constructor. Only the
 * clock test changes global state, and it restores the time zone.
 */
package emb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.tech.Host;
import br.tech.bustime.R;

import emb.Adapter.AdapterWithImage;
import emb.Adapter.AdapterWithImage2;
import emb.File.Criar;
import emb.File.Cripto;
import emb.Info.DataHora;
import emb.Layout.ListColor;
import emb.List.ItemListView;
import emb.List.User;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void dataHoraReadsTheClock() {
		// The default zone is set to UTC so the expected fields match the fixed instant on any
		// machine, and it is put back in finally for later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// Fields are expected without leading zeros, so 09:05:07 reads 9:5:7, and the date
			// likewise.
			SystemClock.setCurrentTimeMillis(ZonedDateTime.parse("2031-03-09T09:05:07Z").toInstant().toEpochMilli());
			assertEquals("2031/3/9", DataHora.getData());
			assertEquals("9:5:7", DataHora.getHora());
			assertEquals(0, DataHora.getSem()); // a Sunday
			SystemClock.setCurrentTimeMillis(ZonedDateTime.parse("2031-03-15T23:00:00Z").toInstant().toEpochMilli());
			// Six days after that Sunday the same call gives 6, so days run from 0 on Sunday to 6
			// on Saturday.
			assertEquals(6, DataHora.getSem());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void criarHandlesFoldersAndFiles() throws Exception {
		Host.device();
		String pasta = "/mnt/sdcard/pasta";
		// criarPasta is true only when it made the folder: false when the folder exists and false
		// when a parent is missing, so it creates no parents.
		assertTrue(Criar.criarPasta(pasta));
		assertFalse(Criar.criarPasta(pasta));
		assertFalse(Criar.criarPasta("/mnt/sdcard/nao/existe"));
		// criarArquivo likewise fails in a folder that does not exist; getFile and delArquivo then
		// follow whether the file is there or gone.
		assertTrue(Criar.criarArquivo(pasta, "a.txt"));
		assertFalse(Criar.criarArquivo("/mnt/sdcard/nao/existe", "a.txt"));
		assertTrue(Criar.getFile(pasta + "/a.txt"));
		assertTrue(Criar.delArquivo(pasta + "/a.txt"));
		assertFalse(Criar.getFile(pasta + "/a.txt"));
		assertFalse(Criar.delArquivo(pasta + "/a.txt"));
		assertEquals(4, new Criar().getPosition("a/b/c", "/"));
		assertEquals(0, new Criar().getPosition("/abc", "/"));
		assertEquals(0, Cripto.encript("abc".toCharArray(), new int[26]));
	}

	@Test
	public void listColorExpandsAndCollapsesOnClick() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListColor row = new ListColor(activity, "Titulo", "Descricao", 0);
		assertEquals(80, row.getLayoutParams().height);
		// Each click toggles the row: the first sets WRAP_CONTENT and puts a RelativeLayout at
		// child 0 with the description as its second child, and the second returns to height 80
		// with the title TextView.
		row.performClick();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getLayoutParams().height);
		RelativeLayout expanded = (RelativeLayout) row.getChildAt(0);
		assertEquals("Descricao", ((TextView) expanded.getChildAt(1)).getText().toString());
		row.performClick();
		assertEquals(80, row.getLayoutParams().height);
		assertEquals("Titulo", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Titulo", row.getTitle());
	}

	@Test
	public void adapterRowsSendTheirIconClicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(activity);
		ArrayList<User> users = new ArrayList<User>(List.of(new User("101", "Centro", R.drawable.star1_on),
				new User("102", "Vila", R.drawable.star1_off)));
		Messages handler = new Messages();
		AdapterWithImage one = new AdapterWithImage(activity, R.layout.c_list_linhas, users, handler);
		// findBy names the view ids the adapter fills; AdapterWithImage2 takes a second icon id,
		// here the same im_icone.
		one.findBy(R.id.tv_text, R.id.tv_descricao, R.id.im_icone);
		AdapterWithImage2 two = new AdapterWithImage2(activity, R.layout.c_list_linhas, users, handler);
		two.findBy(R.id.tv_text, R.id.tv_descricao, R.id.im_icone, R.id.im_icone);
		for (android.widget.ArrayAdapter<User> adapter : List.of(one, two)) {
			View row = adapter.getView(1, null, parent);
			assertEquals("102", ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
			assertEquals("Vila", ((TextView) row.findViewById(R.id.tv_descricao)).getText().toString());
			row.findViewById(R.id.im_icone).performClick();
		}
		// Clicks only queue messages on the main looper; idling delivers them to the handler.
		shadowOf(Looper.getMainLooper()).idle();
		// got holds the two clicks in order, one per adapter, each with row 1's position, title,
		// description and image.
		assertEquals(2, handler.of(9013, 8020).size());
		for (int i = 0; i < 2; i++) {
			assertEquals(i, handler.got.get(i).arg2); // AdapterWithImage2's second icon gives 1
			assertEquals(1, handler.got.get(i).getData().getInt("Position"));
			assertEquals("102", handler.got.get(i).getData().getString("Title"));
			assertEquals("Vila", handler.got.get(i).getData().getString("Descricao"));
			assertEquals(R.drawable.star1_off, handler.got.get(i).getData().getInt("Image"));
		}
	}

	@Test
	public void itemListViewGettersFollowTheMode() {
		ItemListView textIcon = new ItemListView("a", 7); // 1
		ItemListView text = new ItemListView("b", 0xff000000, 'c'); // 2
		ItemListView textDescription = new ItemListView("c", "d"); // 3
		ItemListView all = new ItemListView("e", 7, "f"); // 4
		ItemListView icon = new ItemListView(9); // 5
		// Fields a constructor does not take read back as 0 or null; for example, the
		// text-and-description item has icon 0.
		assertEquals(7, textIcon.getIconRid());
		assertNull(textIcon.getDescricao());
		assertEquals(0, text.getIconRid());
		assertEquals(0xff000000, text.getTextColor());
		assertEquals("d", textDescription.getDescricao());
		assertEquals(0, textDescription.getIconRid());
		assertEquals("e", all.getText());
		assertEquals("f", all.getDescricao());
		assertEquals(7, all.getIconRid());
		assertEquals(9, icon.getIconRid());
		assertNull(icon.getText());
		assertNull(icon.getDescricao());
	}
}
