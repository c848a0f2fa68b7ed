package evbetra.app.speakerlouder90

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown by SimpleBoostFragment's stop button (request code 12) while the boost is reset to 0.
 */
class StopBoostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_boost)
        // Only this button sets RESULT_OK; leaving by back returns the default RESULT_CANCELED to
        // the caller.
        findViewById<Button>(R.id.btn_close).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
