/*
 * Callback contract through which the billing manager reports outcomes as status strings.
 */
package uk.co.torrino.app.woozthat.billing;

public interface GooglePlayResponse {
    public void subFlowFinish(String output, int err_code);

    public void isGetStartedToshow(String output);
}
