package unnamed;

/**
 * Created by SystemSettingsController; nothing calls it.
 */
public class ActionLimits {
}
