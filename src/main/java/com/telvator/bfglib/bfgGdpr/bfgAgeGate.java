/*
 * Records once whether the user met an age requirement and acts on the answer. The setter needs
 * bfgSettings to be initialized. On the first answer it sends a GDPR event and an "age_gate"
 * custom event, turns off targeted advertising if the requirement was not met, and then saves the
 * answer. Once an answer is saved, later calls are ignored.
 */
package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class bfgAgeGate {

    private static final String TAG = bfgAgeGate.class.getSimpleName();
    private static final String SETTING_AGE_REQUIREMENTS_MET = "ageRequirementHasBeenMet";

    /**
     *
     * @param requirementHasBeenMet Did the user tell the game that they were (true) or were not
     *                              (false) in the satisfaction of age requirement.
     */
    public static void ageRequirementHasBeenMet(boolean requirementHasBeenMet) {
        // Nothing is stored on this path, so a call made after settings initialize still counts as
        // the first answer.
        if(!bfgSettings.isInitialized()) {
            bfgLog.w(TAG, "Attempt to use AgeGate before the SDK is initialized. Ignoring setting.");
        } else if(firstAgeGateReporting()) {
            // Report a GDPR age met or not met event
            gdprReporting.getInstance().reportEvent("00000000-0000-0000-0000-000000000000", requirementHasBeenMet ? "ageRequirementMet" : "ageRequirementNotMet");
            sendCustomEvent(requirementHasBeenMet);

            // If the age requirement has not been met, disable third party targeted advertising
            // and save the new state.
            if(!requirementHasBeenMet) {
                setThirdPartyTracking(false);
            }
            // This key is saved after both reports. Because firstAgeGateReporting checks the same
            // key, every later call takes the ignore branch.
            setAgeGateReporting(requirementHasBeenMet);
        } else {
            bfgLog.debug(TAG, "Age requirement was previously processed. New settings are ignored.");
        }
    }

    public static boolean ageRequirementHasBeenMet() {
        // Returns true until an answer is stored, so a user who never answered counts as having
        // met the requirement.
        return bfgSettings.getBoolean(SETTING_AGE_REQUIREMENTS_MET, true);
    }

    private static void setAgeGateReporting(boolean requirementHasBeenMet) {
        bfgSettings.set(SETTING_AGE_REQUIREMENTS_MET, requirementHasBeenMet);
        bfgSettings.write();
    }

    private static boolean firstAgeGateReporting() {
        // Uses raw get instead of getBoolean, so a missing key (null) is told apart from a stored
        // false.
        return bfgSettings.get(SETTING_AGE_REQUIREMENTS_MET)==null;
    }

    private static void setThirdPartyTracking(boolean enable) {
        bfgLog.debug(TAG, String.format("Age requirement has %sbeen met; Third Party Targeted Advertising %s.", enable ? "" : "NOT ", enable ? "enabled" : "disabled"));
        bfgGameManagedPolicy.enableTargetedAdvertising(enable, false);
    }

    private static void sendCustomEvent(boolean requirementHasBeenMet) {
        Hashtable<String,Object> eventData = new Hashtable<>();
        // The flag is sent as 1 or 0, not as a boolean.
        eventData.put("ageRequirementMet", requirementHasBeenMet ? 1 : 0);

        bfgGameReporting.sharedInstance().logCustomEvent("age_gate", 0, 0, "age_gate", null, null, eventData);
    }
}
