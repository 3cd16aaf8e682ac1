package yo.alarm.lib;

/**
 * Settings of the alarm clock shared by its parts.
 */
public class AlarmConfig {
    /** Extra logging of the alarm clock. */
    public static boolean debug = false;

    /** How long a snoozed alarm waits before it rings again. */
    public static int snoozeMinutes = 10;

    /** A fired alarm that nobody dismisses or snoozes is stopped after this many minutes. */
    public static int autoSilenceMinutes = 10;

    /**
     * When set, a fired alarm is handled (state, prompt) without sound or vibration, e.g. on a
     * device that must stay silent.
     */
    public static boolean presentationDisabled = false;
}
