/*
 * Binds the views of the principal layout to typed fields so callers reach each control without
 * repeated lookups. Callers either go through inflate, which inflates the layout and then
 * delegates to bind, or pass an already-inflated root to bind directly. bind looks up 24 child
 * views by ID in a fixed order and builds the binding only when every one is found. The first
 * missing ID ends the lookup with a NullPointerException that names that resource. The fields are
 * final, so the object keeps the references found at bind time.
 */
package com.telvelia.clipstampede.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.telvelia.clipstampede.R;

public final class PrincipalBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the passed root to ScrollView, so a root of any other class
     * fails with ClassCastException before the constructor runs.
     */
    private final ScrollView rootView;

    /**
     * None of the public view fields can be null, because bind returns a binding only after all 24
     * lookups have succeeded.
     */
    public final MaterialButton activar;
    public final LinearLayout bloqueApp;
    public final LinearLayout bloqueCorte;
    public final LinearLayout bloqueLicencia;
    public final RangeSlider corte;
    public final TextInputEditText descripcion;
    public final MaterialButton elegir;
    public final MaterialButton entrarGoogle;
    public final TextInputEditText hashtags;
    public final TextInputEditText licencia;
    public final MaterialButton pcActualizar;
    public final LinearLayout pcCola;
    public final TextView pcEstado;
    public final RadioGroup privacidadYt;
    public final LinearProgressIndicator progreso;
    public final MaterialButton publicar;
    public final LinearLayout redes;
    public final PlayerView reproductor;
    public final TextView resultado;
    public final TextView tiempos;
    public final TextInputEditText titulo;
    public final RadioButton ytNoListado;
    public final RadioButton ytPrivado;
    public final RadioButton ytPublico;

    /**
     * Only bind calls this, which keeps the all-found rule. Several parameters share a type (five
     * MaterialButton, five LinearLayout, four TextInputEditText, three TextView, three
     * RadioButton), so passing two of them in swapped order still compiles and binds the wrong
     * view.
     */
    private PrincipalBinding(ScrollView rootView, MaterialButton activar, LinearLayout bloqueApp,
            LinearLayout bloqueCorte, LinearLayout bloqueLicencia, RangeSlider corte,
            TextInputEditText descripcion, MaterialButton elegir, MaterialButton entrarGoogle,
            TextInputEditText hashtags, TextInputEditText licencia, MaterialButton pcActualizar,
            LinearLayout pcCola, TextView pcEstado, RadioGroup privacidadYt,
            LinearProgressIndicator progreso, MaterialButton publicar, LinearLayout redes,
            PlayerView reproductor, TextView resultado, TextView tiempos, TextInputEditText titulo,
            RadioButton ytNoListado, RadioButton ytPrivado, RadioButton ytPublico) {
        this.rootView = rootView;
        this.activar = activar;
        this.bloqueApp = bloqueApp;
        this.bloqueCorte = bloqueCorte;
        this.bloqueLicencia = bloqueLicencia;
        this.corte = corte;
        this.descripcion = descripcion;
        this.elegir = elegir;
        this.entrarGoogle = entrarGoogle;
        this.hashtags = hashtags;
        this.licencia = licencia;
        this.pcActualizar = pcActualizar;
        this.pcCola = pcCola;
        this.pcEstado = pcEstado;
        this.privacidadYt = privacidadYt;
        this.progreso = progreso;
        this.publicar = publicar;
        this.redes = redes;
        this.reproductor = reproductor;
        this.resultado = resultado;
        this.tiempos = tiempos;
        this.titulo = titulo;
        this.ytNoListado = ytNoListado;
        this.ytPrivado = ytPrivado;
        this.ytPublico = ytPublico;
    }

    /**
     * Satisfies the ViewBinding contract and narrows the return type to ScrollView, so callers can
     * hand it straight to something like setContentView.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the caller must place getRoot() in the
     * hierarchy itself.
     */
    public static PrincipalBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach. When attachment is wanted, the root is added
     * afterwards, which keeps the returned object bound to the layout's own root. parent must not
     * be null when attachToParent is true.
     */
    public static PrincipalBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflamos el layout principal
        View root = inflater.inflate(R.layout.principal, parent, false);
        if (attachToParent) {
            // Adding the root by hand after inflation means root is still the inflated ScrollView.
            // Inflating with attachment on would instead hand back the parent, and bind would then
            // search and cast the wrong view.
            parent.addView(root);
        }
        // Inflation alone does not prove that the layout holds every expected ID, so the result is
        // checked by bind.
        return bind(root);
    }

    /**
     * Takes a root that has already been inflated and checks it the same way the inflate path
     * does.
     */
    public static PrincipalBinding bind(View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the ID of the
        // lookup that failed and can be used in the error message.
        int id;
        // Buscamos cada vista una a una; si falta alguna, se informa de su ID
        missingId: {
            id = R.id.activar;
            // findChildViewById searches the descendants of rootView. The result is cast to the
            // declared variable type, so a view of another class carrying this ID throws
            // ClassCastException instead of breaking out.
            MaterialButton activar = ViewBindings.findChildViewById(rootView, id);
            if (activar == null) break missingId;

            id = R.id.bloqueApp;
            LinearLayout bloqueApp = ViewBindings.findChildViewById(rootView, id);
            if (bloqueApp == null) break missingId;

            id = R.id.bloqueCorte;
            LinearLayout bloqueCorte = ViewBindings.findChildViewById(rootView, id);
            if (bloqueCorte == null) break missingId;

            id = R.id.bloqueLicencia;
            LinearLayout bloqueLicencia = ViewBindings.findChildViewById(rootView, id);
            if (bloqueLicencia == null) break missingId;

            id = R.id.corte;
            RangeSlider corte = ViewBindings.findChildViewById(rootView, id);
            if (corte == null) break missingId;

            id = R.id.descripcion;
            TextInputEditText descripcion = ViewBindings.findChildViewById(rootView, id);
            if (descripcion == null) break missingId;

            id = R.id.elegir;
            MaterialButton elegir = ViewBindings.findChildViewById(rootView, id);
            if (elegir == null) break missingId;

            id = R.id.entrarGoogle;
            MaterialButton entrarGoogle = ViewBindings.findChildViewById(rootView, id);
            if (entrarGoogle == null) break missingId;

            id = R.id.hashtags;
            TextInputEditText hashtags = ViewBindings.findChildViewById(rootView, id);
            if (hashtags == null) break missingId;

            id = R.id.licencia;
            TextInputEditText licencia = ViewBindings.findChildViewById(rootView, id);
            if (licencia == null) break missingId;

            id = R.id.pcActualizar;
            MaterialButton pcActualizar = ViewBindings.findChildViewById(rootView, id);
            if (pcActualizar == null) break missingId;

            id = R.id.pcCola;
            LinearLayout pcCola = ViewBindings.findChildViewById(rootView, id);
            if (pcCola == null) break missingId;

            id = R.id.pcEstado;
            TextView pcEstado = ViewBindings.findChildViewById(rootView, id);
            if (pcEstado == null) break missingId;

            id = R.id.privacidadYt;
            RadioGroup privacidadYt = ViewBindings.findChildViewById(rootView, id);
            if (privacidadYt == null) break missingId;

            id = R.id.progreso;
            LinearProgressIndicator progreso = ViewBindings.findChildViewById(rootView, id);
            if (progreso == null) break missingId;

            id = R.id.publicar;
            MaterialButton publicar = ViewBindings.findChildViewById(rootView, id);
            if (publicar == null) break missingId;

            id = R.id.redes;
            LinearLayout redes = ViewBindings.findChildViewById(rootView, id);
            if (redes == null) break missingId;

            id = R.id.reproductor;
            PlayerView reproductor = ViewBindings.findChildViewById(rootView, id);
            if (reproductor == null) break missingId;

            id = R.id.resultado;
            TextView resultado = ViewBindings.findChildViewById(rootView, id);
            if (resultado == null) break missingId;

            id = R.id.tiempos;
            TextView tiempos = ViewBindings.findChildViewById(rootView, id);
            if (tiempos == null) break missingId;

            id = R.id.titulo;
            TextInputEditText titulo = ViewBindings.findChildViewById(rootView, id);
            if (titulo == null) break missingId;

            id = R.id.ytNoListado;
            RadioButton ytNoListado = ViewBindings.findChildViewById(rootView, id);
            if (ytNoListado == null) break missingId;

            id = R.id.ytPrivado;
            RadioButton ytPrivado = ViewBindings.findChildViewById(rootView, id);
            if (ytPrivado == null) break missingId;

            id = R.id.ytPublico;
            RadioButton ytPublico = ViewBindings.findChildViewById(rootView, id);
            if (ytPublico == null) break missingId;

            // Reached only when all 24 lookups returned non-null views. The argument order must
            // match the constructor's parameter order exactly.
            return new PrincipalBinding((ScrollView) rootView, activar,
                    bloqueApp,
                    bloqueCorte,
                    bloqueLicencia,
                    corte,
                    descripcion,
                    elegir,
                    entrarGoogle,
                    hashtags,
                    licencia,
                    pcActualizar,
                    pcCola,
                    pcEstado,
                    privacidadYt,
                    progreso,
                    publicar,
                    redes,
                    reproductor,
                    resultado,
                    tiempos,
                    titulo,
                    ytNoListado,
                    ytPrivado,
                    ytPublico);
        }
        // Reached only through a break, with id set to the lookup that failed. getResourceName
        // gives the full package:type/name form. It throws Resources.NotFoundException if the ID
        // is unknown to these resources.
        String resourceName = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException right away, rather than leaving a
        // null field that would fail later at first use.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
