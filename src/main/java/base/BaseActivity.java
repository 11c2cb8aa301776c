package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app-compat screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
