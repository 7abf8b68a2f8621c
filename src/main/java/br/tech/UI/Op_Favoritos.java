package br.tech.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.tech.Fragments.DomFer;
import br.tech.Fragments.Sab;
import br.tech.Fragments.SegSex;
import br.tech.bustime.R;

import emb.Info.DataHora;

public class Op_Favoritos extends Fragment {

	private FragmentTabHost tabhost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		
		tabhost = new FragmentTabHost(getActivity());
		// setup must come before addTab. The order of the tabs below gives the indices 0, 1 and 2
		// used further down.
		tabhost.setup(getActivity(), getChildFragmentManager(), R.id.tabHost);
		tabhost.addTab(tabhost.newTabSpec("seg").setIndicator("Segunda a     Sexta"),SegSex.class, null);
		tabhost.addTab(tabhost.newTabSpec("sab").setIndicator("Sábado"),Sab.class, null);
		tabhost.addTab(tabhost.newTabSpec("dom").setIndicator("Domingo e     Feriado"),DomFer.class, null);

		/*
		 * Seta a aba para a qual vai conforme o dia da semana
		 */

		int dia = DataHora.getSem();

		// Values 1 to 5 (Monday to Friday) pick tab 0, 0 picks tab 2 and 6 picks tab 1.
		if (dia >= 1 && dia < 6) {
			tabhost.setCurrentTab(0); // Segunda a Sexta
		} else if (dia == 0) {
			tabhost.setCurrentTab(2); // Domingo
		} else if (dia == 6) {
			tabhost.setCurrentTab(1); // Sábado
		}

		return tabhost;
	}
}
