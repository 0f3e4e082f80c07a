package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartProductWithSessionTokenTest {

    @Test
    void signsInWithTheTokenAndAsksAgainAfterTheLicenceRefusal() throws Exception {
        StandIn.start(3600);
        String token = StandIn.sessionToken("jane.doe@example.com", "secret");
        new Thread(() -> AppsAuth.startProduct(StandIn.PRODUCT, "1.0", token, null, null)).start();

        Ui.label("Login.title");
        assertEquals("Doe", AppsAuth.getUserIdentity().getLastName());
    }
}
