/*
 * Shows bus lines in a spinner and the schedule of the selected line, read through BancoBuz from a
 * database file on external storage that is downloaded once when it is missing. onCreateView
 * builds the message handler first, then the views, then verificaDB either posts an open request
 * straight away or starts a background download whose finally block posts that same request. The
 * handler is the one place where the database is opened and line names are gathered into the list
 * behind the spinner. The adapter is attached only when a message says the list is complete. The
 * star button toggles a line's favourite flag, saves it and broadcasts the change.
 */
package br.tech.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import br.tech.BancoBuz;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import emb.File.Criar;
import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Linhas extends Fragment {

    public String CATEGORIA = "Linhas";
    /**
     * Used both as the size of the read array and as the BufferedOutputStream buffer in
     * downloadDB, so each chunk read is at most 4096 bytes.
     */
    private static final int Download_buffer = 4096;

    /**
     * Backing list of adLinhas; the handler adds to it and clears it, and the adapter sees those
     * changes because it holds this same list object.
     */
    private ArrayList<String> linhas;
    private ArrayAdapter<String> adLinhas;
    /**
     * Stays null until the handler processes arg2 4 or 5; the favourite button relies on dblivre
     * so it does not reach this field before a database open has been attempted.
     */
    private BancoBuz bancoBuz;
    private ProgressDialog dialog;
    private Spinner spLinhas;
    private TextView tvHorarios;
    private Button btFavorito;
    private View view;
    private Bundle bundle;
    private Handler handler;
    private Message msg;

    EasyTracker tracker;

    private Criar criar;

    private boolean favorito;
    /**
     * Set true when the local file already exists, when the download thread finishes whether or
     * not it succeeded, or when the handler gets arg2 0; until then the favourite button ignores
     * clicks.
     */
    private boolean dblivre = false;
    /**
     * True only when verificaDB took the download path and showed the progress dialog, so the
     * handler knows there is a dialog to dismiss.
     */
    private boolean dialogAberto = false;
    private int selecionou = 0;

    public String linkDB = "http://downloads.example/wp-content/plugins/downloads-manager/upload/horarios.db";

    /**
     * The call order matters: atualiza must create the handler before verificaDB posts to it, and
     * initView must create the spinner and list before click sets listeners and before any delayed
     * handler message adds lines.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" onCreate .");
        view = inflater.inflate(R.layout.t_linhas, container, false);
        tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", CATEGORIA);
        atualiza();
        initView();
        criar = new Criar();
        verificaDB();
        click();
        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" onCreate Fim");
        return view;
    }

    /**
     * Only creates the adapter here; it is attached to the spinner later, when the handler
     * receives arg2 2.
     */
    public void initView(){

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" initView .");

        spLinhas = (Spinner) view.findViewById(R.id.spinnerLinhas);
        tvHorarios = (TextView) view.findViewById(R.id.horarios);

        btFavorito = (Button) view.findViewById(R.id.button);

        linhas = new ArrayList<String>();

        adLinhas = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.spinner_layout_item, linhas);



        Log.d(CATEGORIA, getActivity().getPackageName()+" initView Fim");

    }

    public void click(){

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" click .");

        // The schedule text is rebuilt from the database on every selection, and the star state is
        // taken from the stored flag, so it matches the stored row rather than an earlier click.
        spLinhas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tvHorarios.setText("");
                // getLinha is looked up by the displayed line name, so the spinner text must match
                // the key used by BancoBuz.
                Bundle bundle = bancoBuz.getLinha(spLinhas.getSelectedItem().toString());
                tvHorarios.append("\n" + bundle.getString("Horarios"));
                tvHorarios.append("\n\n*Apenas horários comumente utilizados");
                // A stored value of 1 means favourite. Any other value, including a missing key
                // that reads as 0, shows the star off.
                if(bundle.getInt("Favorito") == 1) {
                    btFavorito.setBackgroundResource(R.drawable.button_favorito_on);
                    favorito = true;
                } else {
                    favorito = false;
                    btFavorito.setBackgroundResource(R.drawable.button_favorito_off);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btFavorito.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks before the database is available are dropped silently, so putFavorito is
                // never called while bancoBuz may still be null.
                if(dblivre) {
                    // Flips the in-memory flag, writes 0 or 1 for the selected line, and swaps the
                    // drawable, so the button, the field and the stored value change together.
                    if (favorito) {
                        favorito = false;
                        bancoBuz.putFavorito(spLinhas.getSelectedItem().toString(), 0);
                        btFavorito.setBackgroundResource(R.drawable.button_favorito_off);
                    } else {
                        favorito = true;
                        bancoBuz.putFavorito(spLinhas.getSelectedItem().toString(), 1);
                        btFavorito.setBackgroundResource(R.drawable.button_favorito_on);
                    }
                    // Broadcasts the "Favoritos" action with AtualizaLista set to true through
                    // LocalBroadcastManager, so only receivers inside this app that listen for
                    // that action are told to reload.
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                    Intent intent = new Intent("Favoritos").putExtra("AtualizaLista", true);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" click Fim");

    }

    public void atualiza(){

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" atualiza .");

        // Dispatches on what, then arg1, then arg2. Only BANCO_DADOS with BACKGROUND is handled
        // and everything else is ignored. The shown code sends only arg2 4 itself; the other codes
        // come from whatever posts to this handler, such as the BancoBuz calls that receive it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                // Stored in the shared bundle field, so it is overwritten by every message; the
                // cases read it right away.
                bundle = msg.getData();

                switch(msg.what) {

                    case Familia.BANCO_DADOS:

                        switch (msg.arg1) {

                            case Arg1.BACKGROUND:

                                switch (msg.arg2) {

                                    case 0:

                                        dblivre = true; // Ativar botão
                                        break;

                                    case 1:

                                        // Cases 1 and 3 both append one name taken from the
                                        // "Linha" key. The spinner does not show them until case 2
                                        // attaches the adapter.
                                        linhas.add(bundle.getString("Linha"));
                                        break;

                                    case 2:

                                        Log.d(CATEGORIA, "Atualiza Adapter");
                                        // Attaching the adapter only after the list is filled
                                        // means the spinner shows the complete list in one step;
                                        // the first item's selection then triggers onItemSelected.
                                        spLinhas.setAdapter(adLinhas);
                                        break;

                                    case 3:

                                        linhas.add(bundle.getString("Linha"));
                                        break;

                                    case 4:

                                        // Clearing first means repeated open requests rebuild the
                                        // list from empty instead of appending duplicate names.
                                        linhas.clear();
                                        try {
                                            // A failure to build or open the database is logged
                                            // and reported as an analytics event rather than
                                            // thrown. bancoBuz then stays null, or keeps an
                                            // earlier instance, and the check below decides
                                            // whether lines are requested.
                                            bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
                                            bancoBuz.getReadableDatabase();
                                        } catch (Exception e) {
                                            Log.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
                                            tracker.send(MapBuilder.createEvent(getActivity().getApplicationContext().getPackageName(), "atualiza", e.getMessage(),
                                                    null).build());
                                        }
                                        // getLinhas receives this handler, so the line names it
                                        // loads arrive back here as later messages.
                                        if (bancoBuz != null) {
                                            bancoBuz.getLinhas(handler);
                                        }
                                        // The progress dialog exists only on the download path;
                                        // dismissing it here closes it once the downloaded file
                                        // has been opened.
                                        if(dialogAberto) {
                                            dialog.dismiss();
                                        }
                                        if(selecionou != 0) {
                                            AlertDialog.Builder AlertaConnect = new AlertDialog.Builder(getActivity());
                                            AlertaConnect.setTitle("Favoritos");
                                            AlertaConnect.setCancelable(false);
                                            AlertaConnect.setMessage("Você não possui linhas favoritas! \n" +
                                                    "Selecione a linha e clique na estrela para marcar como favorita.");
                                            AlertaConnect.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            AlertaConnect.show();

                                        }
                                        break;

                                    case 5:

                                        // Same opening steps as case 4, but it loads favourites
                                        // instead of all lines. getFavoritos is wrapped on its own
                                        // because bancoBuz may still be null if opening failed.
                                        linhas.clear();
                                        try {
                                            bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
                                            bancoBuz.getReadableDatabase();
                                        } catch (Exception e) {
                                            Log.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
                                            tracker.send(MapBuilder.createEvent(getActivity().getApplicationContext().getPackageName(), "atualiza", e.getMessage(),
                                                    null).build());
                                        }
                                        try {
                                            bancoBuz.getFavoritos(handler);
                                        } catch (Exception e) {
                                            Log.e(CATEGORIA, "atualiza ERRO1 " + e.getMessage());
                                            tracker.send(MapBuilder.createEvent(getActivity().getApplicationContext().getPackageName(), "atualiza", "1 "+e.getMessage(),
                                                    null).build());
                                        }
                                        if(dialogAberto) {
                                            dialog.dismiss();
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
            }
        };

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" atualiza Fim");

    }

    public void downloadDB(){

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" downloadDB .");

        // The network copy runs on a plain thread; its only way back to the UI is the message
        // posted to the handler in the finally block.
        new Thread(){
            @Override
            public void run() {
                super.run();
                File getFile = null;
                try {
                    URL url = new URL(linkDB);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setUseCaches(false);
                    // The file name comes from the text after the last slash. For a URL ending in
                    // "/upload/horarios.db" the substring is "horarios.db". A URL ending in a
                    // slash gives an empty name, and the next check falls back to the default.
                    int slash = url.toString().lastIndexOf('/');
                    String fileName = "horarios.db";
                    if (slash >= 0) {
                        fileName = url.toString().substring(slash + 1);
                    }
                    if (fileName.equals("")) {
                        fileName = "horarios.db";
                    }
                    BufferedInputStream inStream = new BufferedInputStream(
                            urlConnection.getInputStream());

                    // Written to the same fixed folder and name that verificaDB checks, so the
                    // next start finds the file and skips the download, as long as the URL's last
                    // segment is "horarios.db".
                    getFile = new File("/mnt/sdcard/.Tech-on/" + fileName);

                    FileOutputStream outStream = new FileOutputStream(getFile);
                    BufferedOutputStream bufferedOutStream = new BufferedOutputStream(
                            outStream, Download_buffer);
                    byte data[] = new byte[Download_buffer];
                    int readed;
                    // read returns -1 at end of stream, which ends the loop. An interrupt also
                    // stops it, leaving a partial file that is deleted below.
                    while (!isInterrupted() && (readed = inStream.read(data, 0, data.length)) >= 0) {

                        bufferedOutStream.write(data, 0, readed);
                    }
                    bufferedOutStream.close();
                    outStream.close();
                    inStream.close();
                    if (isInterrupted()) {
                        getFile.delete();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" downloadDB ERRO "+e.getMessage());
                    tracker.send(MapBuilder.createEvent(getActivity().getApplicationContext().getPackageName(), "downloadDB", e.getMessage(),
                            null).build());
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O error any partly written file is deleted, so verificaDB will not
                    // later treat a truncated file as a valid database.
                    if (getFile != null) {
                        getFile.delete();
                    }
                    Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" downloadDB ERRO1 "+e.getMessage());
                    tracker.send(MapBuilder.createEvent(getActivity().getApplicationContext().getPackageName(), "downloadDB", "1 "+e.getMessage(),
                            null).build());
                } finally {
                    // Runs on success and on failure alike: the button is enabled, and after one
                    // second arg2 4 makes the handler try to open whatever file is there and
                    // dismiss the progress dialog.
                    dblivre = true;
                    Message msg = new Message();
                    msg.what = Familia.BANCO_DADOS;
                    msg.arg1 = Arg1.BACKGROUND;
                    msg.arg2 = 4;
                    handler.sendMessageDelayed(msg, 1000);
                }
            }
        }.start();
        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" downloadDB Fim");

    }

    public void verificaDB(){

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" verificaDB .");

        // When the file exists, the open request is posted with a 50 ms delay, so it is handled
        // after onCreateView has returned and click has set the listeners.
        if(criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")){

            dblivre = true;
            msg = new Message();
            msg.what = Familia.BANCO_DADOS;
            msg.arg1 = Arg1.BACKGROUND;
            msg.arg2 = 4;
            handler.sendMessageDelayed(msg, 50);

        } else {

            // Creates the hidden folder before the download so the FileOutputStream in downloadDB
            // has a directory to write into.
            criar.criarPasta("/mnt/sdcard/.Tech-on/");
            Log.d(CATEGORIA, "Arquivo não exite, Fazer download");
            dialogAberto = true;
            dialog = ProgressDialog.show(getActivity(), "",
                    "Fazendo Download do Banco de Dados");
            dialog.setIndeterminate(true);
            // The dialog cannot be dismissed with back because cancelable is false. It closes
            // through the handler after the download, or through the no-connection alert's button.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(false);

            ConnectivityManager connMngr = (ConnectivityManager) getActivity().getApplicationContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();

            // A null active network means no connection, so no download thread is started. The
            // alert only closes the progress dialog, and no open request is posted on this path.
            if (ntInfo == null) {
                AlertDialog.Builder AlertaConnect = new AlertDialog.Builder(getActivity());
                AlertaConnect.setTitle("Conexão");
                AlertaConnect.setCancelable(false);
                AlertaConnect.setMessage("É necessário uma conexão com a Internet para download do banco de dados.\n" +
                        "Verifique sua conexão e tente novamente.");
                AlertaConnect.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Linhas.this is needed because the listener's own dialog parameter hides
                        // the field of the same name.
                        Linhas.this.dialog.dismiss();
                    }
                });
                AlertaConnect.show();

            } else {
                Log.d(CATEGORIA, "Possui conexão com internet");
                downloadDB();
            }

        }

        Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()+" verificaDB Fim");

    }

}
