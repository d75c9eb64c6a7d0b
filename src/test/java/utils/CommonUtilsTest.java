/*
 * Checks CommonUtils' phone-number and verification-code checks against one accepted value and
 * several rejected ones each, and checks that getMD5fnameByUrl names a URL by a hex hash followed
 * by the URL's extension.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the login buttons and the order form rest on, and the names downloaded media are kept under. */
public class CommonUtilsTest {

    @Test
    public void mobileNumbersAndCodes() {
        assertTrue(CommonUtils.validMobile("13800001011"));
        // Each rejected number differs from the accepted one in one way: a digit short, a digit
        // over, a leading 2, a letter at the end, or empty.
        for (String bad : new String[] {"1380000101", "138000010111", "23800001011", "1380000101a", ""}) {
            assertFalse(bad, CommonUtils.validMobile(bad));
        }
        assertTrue(CommonUtils.validVerifyCode("012345"));
        // A code with a leading zero is accepted; five or seven digits, a letter, or an empty
        // string are not.
        for (String bad : new String[] {"12345", "1234567", "12345a", ""}) {
            assertFalse(bad, CommonUtils.validVerifyCode(bad));
        }
    }

    @Test
    public void md5FileNameKeepsTheExtension() {
        String files = "http://backend.example/files/3f2a";
        assertEquals("51caac25ff0e7d661e8a2d48119fcddc.amr", CommonUtils.getMD5fnameByUrl(files + ".amr"));
        // The query string after the extension does not enter the extension: the name still ends
        // in .jpg.
        assertEquals("146b5764cb9f3e0c3c3acb2d3bd86d5d.jpg", CommonUtils.getMD5fnameByUrl(files + ".jpg?w=80"));
        // With no extension the name is the bare hash, with no dot.
        assertEquals("d2088c05a0818a07a62892538058123b", CommonUtils.getMD5fnameByUrl(files));
    }
}
