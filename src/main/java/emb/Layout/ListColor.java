/*
 * A LinearLayout row with a random light background that starts collapsed at 80 pixels high,
 * showing only its title. Each click toggles it between that collapsed state and a wrap-content
 * height. When expanded, it rebuilds its children as a RelativeLayout holding the title with the
 * description below it. When collapsed again, it goes back to a single title view. The mExpanded
 * flag is shared state that decides which branch runs on the next click.
 */
package emb.Layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import emb.Adapter.findById;

public class ListColor extends LinearLayout {
	private LinearLayout.LayoutParams mCompressedParams;
	private LinearLayout.LayoutParams mExpandedParams;
	private boolean mExpanded = false;
	private String tit;
	private String descrição;
	private int imagem;

	public ListColor(Context context, String titulo, String descricao,
			int image) {
		super(context);

		// Set up our layout parameters
		mCompressedParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 80);
		mExpandedParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tit = titulo;
		descrição = descricao;
		imagem = image;

		// Each channel falls in 127..254, because Math.random() is below 1 and the cast truncates;
		// for example, 0.5 gives 64 + 127 = 191, so the colour always stays light enough for the
		// black text.
		int red = (int) (Math.random() * 128) + 127;
		int green = (int) (Math.random() * 128) + 127;
		int blue = (int) (Math.random() * 128) + 127;

		// Alpha is forced to 0xff.
		int color = 0xff000000 | (red << 16) | (green << 8) | blue;

		setBackgroundColor(color);

		setLayoutParams(mCompressedParams);
		TextView textView;
		textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		textView.setText(tit);
		addView(textView);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check the flag & set the params as needed.
				setLayoutParams(mExpanded ? mCompressedParams
						: mExpandedParams);

				// Flip the flag
				mExpanded = !mExpanded;

				// Ask to be re-laid out
				requestLayout();

				RelativeLayout.LayoutParams lp;
				if (mExpanded) {
					// Old children are removed first so that views do not pile up across clicks.
					ListColor.this.removeAllViews();

					RelativeLayout ra = new RelativeLayout(context);
					ra.setLayoutParams(new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					lp = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					TextView tvTitulo = new TextView(context);
					tvTitulo.setId(new findById().idTitulo);
					tvTitulo.setTextColor(Color.BLACK);
					tvTitulo.setText(tit);
					tvTitulo.setLayoutParams(lp);
					ra.addView(tvTitulo);

					lp = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// The BELOW rule must use the same id that was set on tvTitulo; otherwise the
					// description is drawn over the title.
					lp.addRule(RelativeLayout.BELOW, new findById().idTitulo);
					TextView tvDescricao = new TextView(context);
					tvDescricao.setId(new findById().idDescricao);
					tvDescricao.setTextColor(Color.BLACK);
					tvDescricao.setText(descrição);
					tvDescricao.setLayoutParams(lp);
					ra.addView(tvDescricao);

					addView(ra);
				} else {
					ListColor.this.removeAllViews();
					lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					TextView textView;
					textView = new TextView(context);
					textView.setTextColor(Color.BLACK);
					textView.setText(tit);
					textView.setLayoutParams(lp);
					addView(textView);
				}
			}
		});
	}

	/**
	 * Função que retorna o titulo da opção
	 * @return String tit
	 */
	public String getTitle() {
		// Returns the title given at construction; it never changes after that.
		return this.tit;
	}
}
