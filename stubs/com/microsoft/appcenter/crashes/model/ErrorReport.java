// Stand-in for com.microsoft.appcenter:appcenter-crashes (not served here): a crash report as the
// listener sees it.
package com.microsoft.appcenter.crashes.model;

/**
 * Empty here, unlike App Center's ErrorReport, which has getters.
 */
public class ErrorReport {
}
