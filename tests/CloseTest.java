import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CloseTest {

    /**
     * Only the exit code is compared; everything after the first space is cut.
     */
    @Test
    public void roundCloseButtonEndsTheProgram() throws Exception {
        // Child нажимает круглую кнопку; код 0 даёт только System.exit(0) этой кнопки
        assertEquals("0 ", Child.run().replaceAll("(?s) .*", " "));
    }
}
