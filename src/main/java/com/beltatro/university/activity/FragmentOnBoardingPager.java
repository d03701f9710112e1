/*
 * Shows one onboarding page: a Lottie animation, a title, a question and an HTML description, all
 * chosen by the index the host sets. onCreateView inflates the layout, binds the views and calls
 * defineAnimation, so index must be set before the view is created. The last visibility hint is
 * kept in isVisibile. If the page was marked visible before its view existed, onCreateView shows
 * the animation. After that, setUserVisibleHint, showAnimation and hideAnimation change it.
 */
package com.beltatro.university.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.beltatro.university.R;

public class FragmentOnBoardingPager extends Fragment {

    private LottieAnimationView animationView;
    public TextView txt_title;
    public TextView txt_question;
    public TextView txt_description;
    /**
     * Page number, handled for 0 to 8. Switching on a null Integer unboxes it and throws a
     * NullPointerException, so it must be assigned before onCreateView.
     */
    public Integer index;
    /**
     * Holds the latest setUserVisibleHint value so onCreateView can apply it to a view that didn't
     * exist when the hint arrived.
     */
    public boolean isVisibile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.onboard_layout, container, false);

        animationView = view.findViewById(R.id.slider_image);
        txt_title = view.findViewById(R.id.slider_heading);
        txt_description = view.findViewById(R.id.textView15);
        txt_question = view.findViewById(R.id.slider_desc);

        // Needs the four views bound above, since it fills their text and loads the animation
        // asset for index.
        defineAnimation();
        // Starts hidden so that only a page already marked visible shows its animation when the
        // view is built.
        animationView.setVisibility(View.INVISIBLE);

        if(isVisibile) {
            animationView.setVisibility(View.VISIBLE);
        }
        txt_question.setVisibility(View.VISIBLE);
        txt_description.setVisibility(View.VISIBLE);
        return view;
    }

    public void showAnimation() {
        animationView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE rather than the INVISIBLE set in onCreateView, so the animation also stops taking
     * layout space.
     */
    public void hideAnimation() {
        animationView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Maps index to an animation asset, a title, a question and a description, which is treated as
     * HTML and converted by getSpannedText. An index outside 0 to 8 matches no case: the views
     * keep their inflated content and the description gets an empty string.
     */
    public void defineAnimation () {
        String text = "";
        switch (index) {
            case 0:
                animationView.setAnimation("Agenda_presonalizzata.json");
                txt_title.setText("Lezioni");
                txt_question.setText("Vuoi conoscere l’orario e l’aula in cui si svolge una tua lezione?");
                text = getString(R.string.onboarding_lezioni);
                break;
            case 1:
                animationView.setAnimation("Agenda_esami.json");
                txt_title.setText("Esami");
                txt_question.setText("Non ricordi l’ora e il luogo di svolgimento dell’appello di un tuo esame?");
                text = getString(R.string.onboarding_esami);
                break;
            case 2:
                animationView.setAnimation("Messaggi.json");
                txt_title.setText("Messaggi");
                txt_question.setText("Ricevi dal tuo Ateneo avvisi importanti tramite notfiche push!");
                text = getString(R.string.onboarding_messaggi);
                break;
            case 3:
                animationView.setAnimation("Occupazione_aula.json");
                txt_title.setText("Aule");
                txt_question.setText("Sei alla ricerca dell’aula che ospiterà un evento di tuo interesse nella giornata di oggi?");
                text = getString(R.string.onboardin_aule);
                break;
            case 4:
                animationView.setAnimation("Rileva_Presenza.json");
                txt_title.setText("Rileva presenza");
                txt_question.setText("Vuoi rilevare la tua presenza a lezione?");
                text = getString(R.string.onboarding_easybadge);
                break;
            case 5:
                animationView.setAnimation("Prenotazione_posto_a_lezione.json");
                txt_title.setText("Prenota il posto");
                txt_question.setText("Vuoi essere sicuro di trovare posto in aula alla tua lezione di domani?");
                text = getString(R.string.onboarding_easylesson);
                break;
            case 6:
                animationView.setAnimation("prenotazione_biblioteca.json");
                txt_title.setText("Biblioteche");
                txt_question.setText("Vuoi prenotare un posto o un servizio in biblioteca?");
                text = getString(R.string.onboarding_biblioteche);
                // Later calls in this case replace the earlier ones, so page 6 ends up with the
                // second title and question and the literal description.
                animationView.setAnimation("prenotazione_biblioteca.json");
                txt_title.setText("Student Hub");
                txt_question.setText("Vuoi prenotare un posto nello Student Hub?");
                text = "Seleziona il servizio che intendi prenotare, verifica la disponibilità degli orari e prenota il servizio";
                break;
            case 7:
                animationView.setAnimation("Prenotazione_appuntamento.json");
                txt_title.setText("Prenota appuntamento");
                txt_question.setText("Vuoi prenotare l’appuntamento per un servizio di tuo interesse?");
                text = getString(R.string.onboarding_biblioteche);
                break;
            case 8:
                animationView.setAnimation("ok-sign.json");
                // Last page hides the title instead of setting its text; the question and
                // description stay shown.
                txt_title.setVisibility(View.GONE);
                txt_question.setText("Grazie per la tua attenzione");
                text = getString(R.string.onboarding_inizio);
                break;
        }

        // Runs once after the switch so every case goes through the same HTML conversion.
        txt_description.setText(getSpannedText(text));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            if(animationView != null){
                animationView.setVisibility(View.VISIBLE);
            }
            isVisibile = true;
        }
        else
        {
            isVisibile = false;
        }
    }

    /**
     * From API 24 the mode-taking overload is used with compact mode, which separates block
     * elements with a single line break. Older devices only have the one-argument form.
     */
    private Spanned getSpannedText(String html) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }
}
