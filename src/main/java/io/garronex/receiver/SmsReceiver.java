/*
 * Watches incoming SMS broadcasts for a one-time code. It rebuilds the expected sender number and
 * pin from the session preferences, decodes each PDU, and for any message containing "Rapo"
 * extracts a four-character code with getOTPCode. Only when both the code and the sender match
 * does it send a local broadcast carrying the pin. Any exception while decoding or parsing is
 * caught and logged.
 */
package io.garronex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.garronex.util.SessionManager;

public class SmsReceiver extends BroadcastReceiver {
    private SharedPreferences mSession;
    @Override
    public void onReceive(Context context, Intent intent) {
        mSession = new SessionManager(context).getSharedPreferences();
        String sendTo = mSession.getString("rapoMobileNo", "");
        // The expected sender joins "+", the stored isoCode and the stored number, e.g. isoCode 91
        // and "9876543210" give "+919876543210"; the sender must equal this string exactly.
        sendTo = "+" + String.valueOf(mSession.getInt("isoCode", 0)) + sendTo;
        int sms_pin = mSession.getInt("sms_otp", 0);

        Log.d("@SmsReceiver", "Send TO:" + sendTo);
        final Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (Object pdu : pdusObj) {
                    SmsMessage currentMessage;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        // From API level M, the format extra is passed along with the PDU to
                        // decode it.
                        currentMessage = SmsMessage.createFromPdu((byte[]) pdu, format);
                    } else{
                        currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    }

                    if (currentMessage != null){
                        String phoneNumber = currentMessage.getOriginatingAddress();
                        String message = currentMessage.getMessageBody();
                        Log.d("@SmsReceiver", "Sender:" + phoneNumber);
                        if (message.indexOf("Rapo") != -1) {
                            String code = getOTPCode(message);
                            Log.d("@SmsReceiver", "OTP code received");

                            // The code is compared as an int, so "0042" matches a stored pin of
                            // 42; a code that isn't numeric throws NumberFormatException, which
                            // the outer catch logs.
                            if (Integer.parseInt(code) == sms_pin && phoneNumber.equals(sendTo)) {
                                Intent mIntent = new Intent("io.garronex.receiver.SmsReceiver");
                                mIntent.putExtra("msg_type", "sms_pin");
                                mIntent.putExtra("sms_pin", code);
                                // LocalBroadcastManager delivers only to receivers registered
                                // inside this app's process.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                            } else {
                                Log.d("@SmsReceiver", "Invalid !!!!");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@SmsReceiver", "ERROR:" + e.getMessage());
        }
    }

    // The code is the last four characters of the first sentence.
    public String getOTPCode(String message) {
        String otp_code = null;
        if (message != null) {
            String[] parts = message.split("\\.");
            otp_code = parts[0];
            int otp_code_length = otp_code.length();
            // For "Your Rapo code is 1234. Thanks" the first part is "Your Rapo code is 1234",
            // giving "1234"; a first part shorter than four characters throws
            // StringIndexOutOfBoundsException.
            otp_code = otp_code.substring(otp_code_length - 4, otp_code_length);
        }
        return otp_code;
    }
}
