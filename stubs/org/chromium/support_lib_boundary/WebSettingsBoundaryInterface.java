/* Stand-in for the WebView support library's boundary interface to a WebView's settings. */
package org.chromium.support_lib_boundary;

import java.util.Set;

public interface WebSettingsBoundaryInterface {
	int getForceDark();
	void setForceDark(int forceDark);
	void setForceDarkBehavior(int forceDarkBehavior);
	boolean isAlgorithmicDarkeningAllowed();
	void setAlgorithmicDarkeningAllowed(boolean allow);
	Set<String> getRequestedWithHeaderOriginAllowList();
	void setRequestedWithHeaderOriginAllowList(Set<String> allowList);
	boolean getSafeBrowsingEnabled();
	void setSafeBrowsingEnabled(boolean enabled);
	boolean getEnterpriseAuthenticationAppLinkPolicyEnabled();
	void setEnterpriseAuthenticationAppLinkPolicyEnabled(boolean enabled);
}
