/*
 * A support screen whose floating button opens a WhatsApp chat with the number in
 * R.string.whatsapp_number, or shows an error snackbar when that package is not installed. A
 * second path starts at checkOrRequestReadWriteContactsPermission: it makes sure READ_CONTACTS and
 * WRITE_CONTACTS are granted, asking the user or showing a rationale dialog first when needed. It
 * then saves the support name and number as a device contact and opens the chat.
 * onRequestPermissionsResult resumes that path after the system dialog. Notifications received
 * while this screen is open go straight to NotificationReceiver.notifyUser.
 */
package com.veltaren.motolive.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.utils.SnackbarCreator;

import java.util.ArrayList;

public class SuporteActivity extends MyBaseActivity {

    private static final String LOG_TAG = SuporteActivity.class.getSimpleName();

    /**
     * onRequestPermissionsResult reacts only to this code. A caller of
     * checkOrRequestReadWriteContactsPermission must pass it for a grant to go on to
     * addSupportContact.
     */
    private static final int REQUEST_PERMISSION_READ_WRITE_CONTACT = 122;

    private FloatingActionButton mFab;

    /**
     * Kept so that the anonymous dialog listeners, in which this refers to the listener, can reach
     * the activity.
     */
    private Activity mSelfActivity;
    private ProgressBar mProgressBar;


    /**
     * Lifecycle
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelfActivity = this;

        setContentView(R.layout.activity_suporte);

        // Setting custom Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which would otherwise return no action bar for the
        // calls below.
        setSupportActionBar(toolbar);
        // Now getSupportActionBar().. methods will work

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // The button opens the chat directly and skips the contact-saving path.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callWhatsapp();
            }
        });

    }

    @Override
    protected void onReceiveNotification(Intent intent) {
        NotificationReceiver.notifyUser(this, intent);
    }


    public void callWhatsapp() {

        if (isWhatsappInstalled(SuporteActivity.this)) {

            showInfoSnackbar(getString(R.string.activity_suporte_calling_whatsapp));

            // The smsto: scheme with ACTION_SENDTO opens a conversation with that number, and
            // setPackage limits the handler to WhatsApp. startActivity throws
            // ActivityNotFoundException if no activity in that package accepts the Intent.
            Uri uri = Uri.parse("smsto:" + getString(R.string.whatsapp_number));

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.setPackage("com.whatsapp");

            startActivity(sendIntent);

        } else {
            showErrorSnackbar(getString(R.string.activity_suporte_error_whatsapp_not_found));
        }
    }

    public static boolean isWhatsappInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // turns the result into false.
            pm.getApplicationInfo("com.whatsapp", 0);
            app_installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void addSupportContact() {

        String whatsapp_name = getString(R.string.whatsapp_name);
        String whatsapp_number = getString(R.string.whatsapp_number);

        // The contact is written first and the chat opened afterwards. WritePhoneContact swallows
        // batch failures, so the chat opens even when saving failed.
        WritePhoneContact(whatsapp_name, whatsapp_number, SuporteActivity.this);

        callWhatsapp();

    }

    /**
     * Inserts one raw contact plus its name and mobile-number rows in a single batch. Needs
     * WRITE_CONTACTS. A RemoteException or OperationApplicationException is dropped with no
     * message. The chat is not opened from here: the caller opens it.
     */
    public void WritePhoneContact(String displayName, String number, Context context) {

        ArrayList<ContentProviderOperation> cntProOper = new ArrayList<ContentProviderOperation>();
        // This is 0 because the list is still empty. The two Data inserts back-reference index 0,
        // so they receive the id produced by the raw-contact insert at that position.
        int contactIndex = cntProOper.size();//ContactSize

        //Newly Inserted contact
        // A raw contact will be inserted ContactsContract.RawContacts table in contacts database.
        cntProOper.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());

        //Display name will be inserted in ContactsContract.Data table
        cntProOper.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE) // Name of the contact
                .withValue(StructuredName.DISPLAY_NAME, displayName).build());

        //Mobile number will be inserted in ContactsContract.Data table
        cntProOper.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        /*Once we have a "ArrayList<ContentProviderOperation>" we can call
        * applyBatch on the ContentResolver with the URI of ContactsContract.AUTHORITY*/
        try {
            // The raw contact carries a null account type and name, so it is stored without any
            // sync account.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cntProOper);

        } catch (RemoteException | OperationApplicationException e) {
        }
    }


    private boolean hasReadContactPermission() {
        boolean permission_ok = false;
        int permissionReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionReadContacts == PackageManager.PERMISSION_GRANTED) {
            permission_ok = true;
            Log.d("READ_CONTACTS", "PERMISSION_GRANTED");
        }
        return permission_ok;
    }

    private boolean hasWriteContactPermission() {
        boolean permission_ok = false;
        int permissionWriteContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        if (permissionWriteContacts == PackageManager.PERMISSION_GRANTED) {
            permission_ok = true;
            Log.d("WRITE_CONTACTS", "PERMISSION_GRANTED");
        }
        return permission_ok;
    }

    protected void checkOrRequestReadWriteContactsPermission(final int action_request) {

        // With both permissions already granted, the contact is saved and the chat opened at once.
        if (hasReadContactPermission() && hasWriteContactPermission()) {
            Log.d("READ_WRITE_PERMS", "PERMISSION_GRANTED for CONTACTS");
            addSupportContact();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.permission_read_write_contacts_msg));
            builder.setPositiveButton(getString(R.string.dialog_positive_button_default_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Asks again for both permissions with the caller's code, so the answer comes
                    // back to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(mSelfActivity,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                            action_request);
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_negative_button_default_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The error snackbar is shown only if the layout has a view with this id.
                    View rootView = findViewById(R.id.root_layout_activity);
                    if (rootView != null) {
                        SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView, getString(R.string.permission_read_write_contacts_error)).show();
                    }
                }
            });
            builder.show();
        } else {
            // Covers the first request and the "don't ask again" state. In the latter the system
            // answers at once with a denial, which reaches the denied branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    action_request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any other request code falls through the switch and is ignored.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE_CONTACT:
                // Both results, READ_CONTACTS and WRITE_CONTACTS in the order requested, must be
                // granted. An empty array, as after a cancelled dialog, takes the denied branch.
                if (permissions.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) { // permission are granted
                    Log.d("READ_WRITE_PERMS", "PERMISSION_GRANTED for CONTACTS");
                    addSupportContact();
                } else {
                    Log.e("READ_WRITE_PERMS", "PERMISSION_DENIED for CONTACTS");
                    // inform, need them to display error message properly
                    View rootView = findViewById(R.id.root_layout_activity);
                    if (rootView != null) {
                        SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView, getString(R.string.permission_read_write_contacts_error)).show();
                    }
                }
                break;
        }
    }

}
