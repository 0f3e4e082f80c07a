package se.pelrabex.auth;

/**
 * Represents a user logged into the Pelrabex Asset Server System.
 *
 */
public interface AppsIdentity {

    public String getUserId();

    public String getEmail();

    /**
     * Optional fields default to an empty string rather than null.
     */
    public default String getPhone() {
        return "";
    }

    public String getFirstName();

    public String getLastName();

    public default String getCustomer() {
        return "";
    }

    public boolean isRememberMe();

    public void forgetMe();
}
