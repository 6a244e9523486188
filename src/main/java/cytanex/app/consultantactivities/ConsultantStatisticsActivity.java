package cytanex.app.consultantactivities;

import android.support.v4.app.DialogFragment;

/**
 * Statistics page; ConsultantTabsPagerAdapter creates it but shows no tab for it.
 */
public class ConsultantStatisticsActivity extends DialogFragment {
}
