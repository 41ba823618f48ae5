/*
 * Login screen together with the login state that other screens share through static fields.
 * Callers set autologin to reuse the user stored by uty, and loginForzato to send the stored
 * credentials again for fresh tokens; onCreate clears both, so each request acts once. EseguiLogin
 * calls WebService.Login on a background thread, stores every field of the JSON answer plus
 * username and password, then goes back to the UI thread either to Chiudi or to show an error
 * toast. Chiudi reloads the stored user, calls Home.PrelevaToken and finishes with RESULT_OK.
 */
package com.jalranor.ffzMobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import freeforumzone.ffzMobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class login extends Activity {

	public static boolean autologin=false;      // accede con l'utente salvato senza chiedere
	public static boolean loginForzato=false;   // chiede di nuovo al server token aggiornati
	public static boolean login_change_ok=false;
	public static Utente utente=new Utente();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		((Button)findViewById(R.id.buttonLogin)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usr=Utente.ParseUsername(((EditText)findViewById(R.id.editTextUsername)).getText().toString());
				String pwd=((EditText)findViewById(R.id.editTextPassword)).getText().toString();
				// The username has already been through Utente.ParseUsername, so "mario   " keeps
				// its name while one made only of spaces counts as empty.
				if (usr.length()<1 || pwd.length()<1)
					Toast.makeText(login.this, R.string.CampiVuoti, Toast.LENGTH_LONG).show();
				else
					EseguiLogin(usr, pwd);
			}
		});

		// The flag is copied and cleared before autologin is checked, so it cannot carry over to a
		// later start even when autologin is off.
		boolean forzato=loginForzato;
		loginForzato=false;
		if (autologin)
		{
			autologin=false;
			utente=uty.CaricaDatiUtenteDaMem(this);
			// With no stored credentials the form simply stays open and waits for input.
			if (Utente.Username.length()>0 && Utente.Password.length()>0)
			{
				if (forzato)
					EseguiLogin(Utente.Username, Utente.Password);
				else
					Chiudi();
			}
		}
	}

	///chiede il login al server e ne salva le risposte///
	public void EseguiLogin(final String usr, final String pwd)
	{
		new Thread(new Runnable() {
			public void run() {
				boolean ok=false;
				try {
					JSONObject risposta=new JSONObject(new WebService().Login(usr, pwd));
					String idu=risposta.optString("IDUtente");
					// An empty IDUtente or "0" counts as a refusal, and nothing is stored then.
					if (idu.length()>0 && !idu.equals("0"))
					{
						// Each key of the answer is saved under its own name, which is how
						// IDUtente and token become readable through uty.CaricaImpostazioni.
						for (Iterator<String> nomi=risposta.keys(); nomi.hasNext();)
						{
							String nome=nomi.next();
							uty.SalvaImpostazioni(login.this, nome, risposta.getString(nome));
						}
						uty.SalvaImpostazioni(login.this, "username", usr);
						uty.SalvaImpostazioni(login.this, "password", pwd);
						ok=true;
					}
				} catch (JSONException e) {
				}
				// A final copy is needed because the anonymous Runnable below can only capture
				// effectively final locals. A JSONException leaves it false, which shows the error
				// toast.
				final boolean entrato=ok;
				// Finishing and toasts must run on the UI thread, not on this worker thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (entrato)
							Chiudi();
						else
							Toast.makeText(login.this, R.string.LoginErrato, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	///carica l'utente salvato, registra il token push e torna alla Home///
	public void Chiudi()
	{
		// Reads the user back from storage, so a login that has just succeeded is seen through the
		// same path as an autologin.
		utente=uty.CaricaDatiUtenteDaMem(this);
		Home.PrelevaToken(this);
		setResult(RESULT_OK);
		finish();
	}
}
