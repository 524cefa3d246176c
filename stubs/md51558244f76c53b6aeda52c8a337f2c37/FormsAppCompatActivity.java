/*
 * Stand-in for Xamarin.Forms' FormsAppCompatActivity wrapper (part of the managed host, not
 * rebuilt here): the activity base class that MainActivity extends.
 */
package md51558244f76c53b6aeda52c8a337f2c37;

import android.support.v7.app.AppCompatActivity;

public class FormsAppCompatActivity extends AppCompatActivity {
}
