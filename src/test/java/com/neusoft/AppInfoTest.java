/*
 * Each case trips a different rule of IDCardValidate, so a changed message or check order breaks
 * one assertion.
 */
package com.neusoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the phone-number and ID-card checks that Login and PassWordGet rest on. */
public class AppInfoTest {

	@Test
	public void mobileNumbers() {
		assertTrue(AppInfo.isMobileNumber("13800000001"));
		assertFalse(AppInfo.isMobileNumber("1380000000"));
		assertFalse(AppInfo.isMobileNumber("23800000001"));
		assertFalse(AppInfo.isMobileNumber("1380000000a"));
	}

	@Test
	public void idCards() throws Exception {
		assertEquals("", AppInfo.IDCardValidate("11010519491231002X"));
		// Fifteen digits: "19" is inserted before 491231, and no check character is tested.
		assertEquals("", AppInfo.IDCardValidate("110105491231002"));
		// Same first 17 digits as the valid case, whose sum of 167 selects 'X', so a final 1
		// fails.
		assertEquals("身份证无效，不是合法的身份证号码", AppInfo.IDCardValidate("110105194912310021"));
		// February 30 fails the non-lenient date parse.
		assertEquals("身份证生日无效。", AppInfo.IDCardValidate("110105194902300028"));
		assertEquals("身份证号码长度应该为15位或18位。", AppInfo.IDCardValidate("1101051949123100"));
		assertEquals("身份证15位号码都应为数字 ; 18位号码除最后一位外，都应为数字。",
				AppInfo.IDCardValidate("1101051949123A002X"));
	}
}
