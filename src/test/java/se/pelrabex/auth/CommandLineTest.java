/*
 * Signs in through the command-line entry with an e-mail and password. It checks the identity,
 * that no product ticket is issued, and that shutdown ends the IDP session.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandLineTest {

    @Test
    void signsInAgainAfterTheLicenceRefusalAndShutdownEndsTheSession() throws Exception {
        StandIn.start(3600);

        AppsAuth.startProductCommandLine(StandIn.PRODUCT, "1.0", "jane.doe@example.com", "secret");

        assertEquals("Jane", AppsAuth.getUserIdentity().getFirstName());
        assertNull(AppsAuth.getProductTicket());
        String session = AppsAuth.getIDPSessionToken();
        assertTrue(StandIn.isLive(session));
        // Here shutdown ends the session; in RememberMeTest it keeps the session live.
        AppsAuth.shutdown();
        assertFalse(StandIn.isLive(session));
    }
}
