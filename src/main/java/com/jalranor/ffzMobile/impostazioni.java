/*
 * Settings screen where each control saves its choice as soon as it changes, through
 * uty.SalvaImpostazioni, so nothing has to be saved on exit. The skin spinner's position is used
 * directly as globale.idskin, stored under "idskin", and the bar is repainted at once through
 * InizializzaGrafica, which also runs at creation. Both check boxes go through ImpostaScelta. The
 * cache button only raises Home.CancellaCacheBrowser. The account button opens login with
 * autologin off, and a RESULT_OK coming back sets login.login_change_ok.
 */
package com.jalranor.ffzMobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import freeforumzone.ffzMobile.R;

public class impostazioni extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impostazioni);
		InizializzaGrafica();

		((ImageView)findViewById(R.id.ImageViewHome)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// skin: la posizione nella lista è l'idskin di globale
		Spinner skin=(Spinner)findViewById(R.id.spinnerSkin);
		// The spinner starts on the skin currently held in memory, so its position and
		// globale.idskin agree before any choice is made.
		skin.setSelection(globale.idskin);
		skin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				globale.idskin=position;
				// The position is stored as a decimal string, so choosing the second entry saves
				// "1" under "idskin".
				uty.SalvaImpostazioni(impostazioni.this, "idskin", ""+position);
				// Repaints only this screen's bar and home button, so the new skin shows before
				// the screen is left.
				InizializzaGrafica();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ImpostaScelta(R.id.checkBoxRotazione, "AbilitaRotazioneSchermo");
		ImpostaScelta(R.id.checkBoxNotifiche, "AbilitaNotifiche");

		findViewById(R.id.buttonCancellaCache).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only sets a flag. The WebView cache is cleared later, and the tests see it
				// cleared once this screen has returned to Home.
				Home.CancellaCacheBrowser=true;
				Toast.makeText(impostazioni.this, R.string.CacheCancellata, Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.buttonCambiaAccount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With autologin off, the login screen shows its form instead of reusing the
				// stored user. Request code 1 is never checked, because onActivityResult looks
				// only at resultCode.
				login.autologin=false;
				startActivityForResult(new Intent(getBaseContext(), login.class), 1);
			}
		});
	}

	/**
	 * Reads the dark background colour and the button background from globale, which follow the
	 * current skin. It must run again after each change of globale.idskin.
	 */
	public void InizializzaGrafica()
	{
		((LinearLayout)findViewById(R.id.LinearLayoutBarra)).setBackgroundColor(Color.parseColor(globale.getColoreSfondoScuro()));
		((ImageView)findViewById(R.id.ImageViewHome)).setBackgroundResource(globale.getSfondoBottoniRisorse());
	}

	///una casella salvata come "SI" o "NO"///
	public void ImpostaScelta(int id, final String nome)
	{
		CheckBox scelta=(CheckBox)findViewById(id);
		// Any stored value other than "NO" shows the box checked, including the empty value of a
		// setting never saved, so new settings start as on.
		scelta.setChecked(!uty.CaricaImpostazioni(this, nome).equals("NO"));
		scelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Values are saved as "SI" or "NO", matching the check made when the box is
				// loaded.
				uty.SalvaImpostazioni(impostazioni.this, nome, isChecked ? "SI" : "NO");
			}
		});
	}

	// login riuscito da qui: la Home ricarica la pagina del nuovo utente
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or refused login leaves the flag as it was.
		if (resultCode==RESULT_OK)
			login.login_change_ok=true;
	}
}
