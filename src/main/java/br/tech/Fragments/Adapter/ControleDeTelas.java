/*
 * Supplies a ViewPager's pages: getCount caps the positions at 0 to 2, and getItem builds a fresh
 * fragment for each position, with 2 (and any other value) falling to the default branch and
 * getting Linhas.
 */
package br.tech.Fragments.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.tech.Fragments.Favoritos;
import br.tech.Fragments.Linhas;
import br.tech.Fragments.Linhas2;

/**
 * The pages of Main: Favoritos, Linhas2 (every line with a star) and Linhas (spinner).
 */
public class ControleDeTelas extends FragmentPagerAdapter {

	public ControleDeTelas(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new Favoritos();
		case 1:
			return new Linhas2();
		default:
			return new Linhas();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}
