/*
 * Robolectric test of identity authentication. Each submit is checked for the toast it produces,
 * in the order the form validates: name, then ID number, then whether the number is correct. Only
 * a valid number finishes the screen, stores isAuth as 1 and records the user in the Backend.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.calsanex.xhb.activity.IdentityAuthenticationActivity;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void certificationChecksFieldsAndTheIdNumber() {
        Backend backend = backend();
        IdentityAuthenticationActivity identity = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
        EditText name = identity.findViewById(R.id.et_real_name);
        EditText id = identity.findViewById(R.id.et_id_number);
        click(identity, R.id.tv_identity_authentication_submit);
        awaitToast("请输入真实姓名");
        name.setText("张三");
        click(identity, R.id.tv_identity_authentication_submit);
        awaitToast("请输入身份证号码");
        // This ID number and the next differ only in their last character. This one must be
        // refused without setting isAuth.
        id.setText("110105194912310021");
        click(identity, R.id.tv_identity_authentication_submit);
        awaitToast("身份证号码不正确");
        assertFalse(identity.isFinishing());
        assertEquals("", SpUtil.getInstance().getString("isAuth"));
        // The corrected final character is accepted.
        id.setText("11010519491231002X");
        click(identity, R.id.tv_identity_authentication_submit);
        // The submission completes asynchronously, so the test waits for the activity to finish
        // before checking state.
        await(identity::isFinishing);
        assertEquals("1", SpUtil.getInstance().getString("isAuth"));
        assertTrue(backend.authenticated.contains(USER));
    }
}
