package com.pelnobex.campusm.startup

/**
 * Observer Interface to allow knowledge of changes to the personalization config stored in the
 * PersonalizationConfigManager object.
 */
interface PersonalizationConfigObserver {
  /**
   * Called when the personalization config changes
   *
   * @param enabled Whether personalization is enabled.
   * @param config JSON config.
   */
  fun onPersonalizationConfigChange(enabled: Boolean, config: String)
}
