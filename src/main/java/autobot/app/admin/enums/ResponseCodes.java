package autobot.app.admin.enums;

/**
 * The code texts of this app's replies and of the central server's.
 */
public enum ResponseCodes {
    OK("OK"),
    FAIL("FAIL");

    private final String meaning;

    ResponseCodes(String meaning) {
        this.meaning = meaning;
    }

    public String getMeaning() {
        return meaning;
    }
}
