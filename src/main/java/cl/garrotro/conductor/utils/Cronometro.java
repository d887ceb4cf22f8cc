package cl.garrotro.conductor.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows in a TextView the time elapsed since a start given as seconds already elapsed (the
 * server's tiempoIngreso, tiempoAceptado...), refreshed every second on the main thread until
 * Stop. Without hours it shows mm:ss (minutes not wrapped), with hours H:mm:ss.
 */
public class Cronometro {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private final long inicio;
    private boolean showHours = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            mostrar();
            // The next tick falls on the next whole second of elapsed time.
            handler.postDelayed(this, 1000 - (SystemClock.elapsedRealtime() - inicio) % 1000);
        }
    };

    public Cronometro(long segundos, TextView textView) {
        this.textView = textView;
        inicio = SystemClock.elapsedRealtime() - segundos * 1000;
        tick.run();
    }

    public void showHours(boolean showHours) {
        this.showHours = showHours;
        mostrar();
    }

    public void Stop() {
        handler.removeCallbacks(tick);
    }

    private void mostrar() {
        long s = (SystemClock.elapsedRealtime() - inicio) / 1000;
        if (showHours) textView.setText(String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        else textView.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }
}
