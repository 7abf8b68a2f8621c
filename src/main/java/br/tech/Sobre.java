/*
 * Shows the app's version name, read from the package manager, and closes the screen when its
 * button is pressed.
 */
package br.tech;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.tech.bustime.R;

public class Sobre extends Activity {
    private TextView tv_versao,tv_descricao;
    private Button bt_fecha;
    public String versao;
    private View view;
    private PackageManager packageManager;

    private void initView(){
        tv_versao=(TextView) findViewById(R.id.tv_versao);
        bt_fecha=(Button) findViewById(R.id.bt_fecha);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_sobre);
        try{
            // If the lookup throws NameNotFoundException, versao stays null and the text appended
            // below reads "Versão null".
            versao=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        initView();
        // append keeps whatever text the layout already gives tv_versao and adds the version after
        // it.
        tv_versao.append("Versão "+versao);
        bt_fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
