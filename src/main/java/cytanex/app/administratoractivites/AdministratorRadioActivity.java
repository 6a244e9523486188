package cytanex.app.administratoractivites;

import android.support.v4.app.Fragment;

/**
 * Radio page; AdministratorTabsPagerAdapter creates it but shows no tab for it.
 */
public class AdministratorRadioActivity extends Fragment {
}
