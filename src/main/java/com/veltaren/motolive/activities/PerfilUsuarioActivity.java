/*
 * Shows the signed-in user's profile as a mostly read-only form. It lets the user fill in fields
 * and document photos that are still empty, then sends the result to the server as an
 * authenticated PATCH. onCreate wires the views, then blockAllFormElements locks every field
 * behind an explanatory dialog, and fillProfileInfo loads the stored profile and reopens only the
 * fields and document images that have no value yet. Images come from the camera or the gallery
 * through callGalleryOrCamera; onActivityResult decodes and resizes them into the per-slot bitmap
 * and Uri fields, which isValidForm and attemptEditProfile read later. The static editProfile
 * queues the request, and its listeners report back through callbackLoginHmac or
 * callbackErrorLoginHmac.
 */
package com.veltaren.motolive.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.forms.FormEditUserProfile;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.utils.Mask;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.utils.BitmapUtil;
import com.veltaren.utils.SnackbarCreator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own LoginHmacListener, so the static request helpers below call back into this
 * instance when the save finishes or fails.
 */
public class PerfilUsuarioActivity extends MyBaseActivity implements LoginHmacListener {

    /**
     * Bounds passed to BitmapUtil.resize for the profile photo; document photos use the larger 900
     * by 900 bounds below.
     */
    private static final int UPLOAD_IMAGE_MAX_WIDTH = 300;
    private static final int UPLOAD_IMAGE_MAX_HEIGHT = 300;

    private static final int UPLOAD_IMAGE_DOCS_MAX_WIDTH = 900;
    private static final int UPLOAD_IMAGE_DOCS_MAX_HEIGHT = 900;

    /**
     * Each image slot has a camera request code, a gallery request code and a string key. The key
     * selects the slot in the get*ActionRequest and getCameraImageUri lookups, and the codes tell
     * onActivityResult and onRequestPermissionsResult which slot a result belongs to. All eight
     * codes differ, so a code alone identifies both the source and the slot.
     */
    private static final int CAMERA_REQUEST_FOTO_PERFIL = 1;
    private static final int ALBUM_REQUEST_FOTO_PERFIL = 2;
    private static final String REQUEST_FOTO_PERFIL = "imagePerfil";

    private static final int CAMERA_REQUEST_FOTO_CNH = 31;
    private static final int ALBUM_REQUEST_FOTO_CNH = 32;
    private static final String REQUEST_FOTO_CNH = "imageCnh";

    private static final int CAMERA_REQUEST_FOTO_RENAVAN = 21;
    private static final int ALBUM_REQUEST_FOTO_RENAVAN = 22;
    private static final String REQUEST_FOTO_RENAVAN = "imageRenavan";

    private static final int CAMERA_REQUEST_FOTO_ALVARA = 41;
    private static final int ALBUM_REQUEST_FOTO_ALVARA = 42;
    private static final String REQUEST_FOTO_ALVARA = "imageAlvara";

    /**
     * Each image slot keeps the view showing it, the resized bitmap to upload and the Uri of its
     * source. A non-null Uri is what isValidForm treats as the slot having an image, whether it
     * came from the stored profile, the gallery or a camera capture.
     */
    SimpleDraweeView imagePerfil;
    Bitmap imagePerfilBitmap = null;
    Uri imagePerfilUri = null;
    /**
     * Set only in onActivityResult when a new profile photo has been decoded. When true,
     * attemptEditProfile builds the upload bitmap from the view's drawing cache.
     */
    private boolean isImageChanged = false;

    SimpleDraweeView mRenavanImagem = null;
    Bitmap imageRenavanBitmap = null;
    Uri imageRenavanImagemUri = null;

    SimpleDraweeView mCnhImagem = null;
    Bitmap imageCnhBitmap = null;
    Uri imageCnhImagemUri = null;

    SimpleDraweeView mAlvaraImagem = null;
    Bitmap imageAlvaraBitmap = null;
    Uri imageAlvaraImagemUri = null;

    private EditText mFullnameView;
    private EditText mTelefoneView;
    private EditText mCidadeView;
    private EditText mEstadoView;
    private EditText mRgView;
    private EditText mCpfView;
    private TextWatcher rgMask;
    private TextWatcher cpfMask;
    private EditText mCnhView;
    private EditText mRenavanView;
    private EditText mMotoModeloView;
    private EditText mMotoPlacaView;

    private TextView mImagePerfilLabel;
    Button bt_submit;
    private AutoCompleteTextView mEmailView;
    private View mProgressView;
    private ImageButton mRotateRightButton;

    /**
     * Lets the anonymous dialog listeners pass the activity to ActivityCompat and SnackbarCreator.
     */
    private Activity mSelfActivity;

    /**
     * Builds the form in a fixed order: views and listeners first, then blockAllFormElements, then
     * fillProfileInfo. The locking step replaces every click listener set earlier in this method.
     * fillProfileInfo must run after it, because that is where the still-empty fields and document
     * images get reopened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Self reference
        mSelfActivity = this;

        // Initialize Fresco
        Fresco.initialize(this);

        // Fresco is initialized first because the layout inflated here contains SimpleDraweeView
        // widgets, which need it before inflation.
        setContentView(R.layout.activity_perfil_usuario);

        // Set up the form.
        mTelefoneView = (EditText) findViewById(R.id.profilePhone);
        // Reformats the phone number while the user types, following the formatting rules of the
        // device locale.
        mTelefoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mCidadeView = (EditText) findViewById(R.id.profileCidade);
        mEstadoView = (EditText) findViewById(R.id.profileEstado);
        mRgView = (EditText) findViewById(R.id.profileRG);
        // RG and CPF each get their own watcher built by Mask from a pattern, and the watcher is
        // attached to the same view it was built for.
        rgMask = Mask.insert("########-##", mRgView);
        mRgView.addTextChangedListener(rgMask);

        mCpfView = (EditText) findViewById(R.id.profileCPF);
        cpfMask = Mask.insert("###.###.###-##", mCpfView);
        mCpfView.addTextChangedListener(cpfMask);

        mCnhView = (EditText) findViewById(R.id.profileCNH);
        mRenavanView = (EditText) findViewById(R.id.profileRenavan);
        mMotoModeloView = (EditText) findViewById(R.id.profileModeloMoto);
        mMotoPlacaView = (EditText) findViewById(R.id.profileMotoPlaca);

        mImagePerfilLabel = (TextView) findViewById(R.id.userImagemPerfilLabel);
        // Set up form Imagem
        imagePerfil = (SimpleDraweeView) findViewById(R.id.imagePerfil);
        // Drawing cache is enabled because attemptEditProfile reads the displayed profile photo
        // back with getDrawingCache to build the upload bitmap.
        imagePerfil.setDrawingCacheEnabled(true);
        // This listener and the alvara one are replaced by blockAllFormElements at the end of
        // onCreate. Only the CNH and RENAVAN pickers are attached again later, in fillProfileInfo.
        imagePerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGalleryOrCamera(REQUEST_FOTO_PERFIL);
            }
        });

        mCnhImagem = (SimpleDraweeView) findViewById(R.id.profileCNHImage);
        mCnhImagem.setDrawingCacheEnabled(true);
        // Does nothing. The listener that opens the picker for the CNH image is attached in
        // fillProfileInfo, and only when the profile has no stored CNH image; the RENAVAN image
        // below follows the same rule.
        mCnhImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mRenavanImagem = (SimpleDraweeView) findViewById(R.id.profileRenavanImage);
        mRenavanImagem.setDrawingCacheEnabled(true);
        mRenavanImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mAlvaraImagem = (SimpleDraweeView) findViewById(R.id.profileAlvaraImage);
        mAlvaraImagem.setDrawingCacheEnabled(true);
        mAlvaraImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGalleryOrCamera(REQUEST_FOTO_ALVARA);
            }
        });

        mRotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
        // Turns only the profile photo view. The button becomes visible in onActivityResult once a
        // new profile photo is loaded.
        mRotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateImageToRight();
            }
        });

        mEmailView = (AutoCompleteTextView) findViewById(R.id.profileEmail);
        mFullnameView = (EditText) findViewById(R.id.profileFullName);

        mProgressView = findViewById(R.id.signup_progress);
        bt_submit = (Button) findViewById(R.id.profileSaveButton);

        // Set Listeners
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptEditProfile();
            }
        });

        // Layout Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here because setSupportActionBar was called just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getTitle());

        // Preencher os dados
        blockAllFormElements();
        fillProfileInfo();
    }

    /**
     * Checks every required field, marks each failing view with an error and returns false if any
     * check failed. Errors are cleared first so that a field fixed since the last attempt loses
     * its old message. Each failing check overwrites focusView, so the last failure in check order
     * gets focus. With an empty e-mail and an empty city, the city field is focused; a missing
     * profile photo wins over both.
     */
    protected boolean isValidForm() {
        // Reset errors.
        mEmailView.setError(null);
        mFullnameView.setError(null);
        mTelefoneView.setError(null);
        mCidadeView.setError(null);
        mEstadoView.setError(null);
        mImagePerfilLabel.setError(null);
        mCnhView.setError(null);
        mRenavanView.setError(null);
        mRgView.setError(null);
        mCpfView.setError(null);
        mMotoModeloView.setError(null);
        mMotoPlacaView.setError(null);

        // Store values at the time of the edit attempt.
        String email = mEmailView.getText().toString();
        String fullname = mFullnameView.getText().toString();
        String telefone = mTelefoneView.getText().toString();
        String cidade = mCidadeView.getText().toString();

        // cancel collects the outcome of all checks, so every problem is flagged in a single pass
        // instead of stopping at the first one.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        if (mTelefoneView.getText().toString().isEmpty() || mTelefoneView.getText().toString() == null) {
            mTelefoneView.setError(getString(R.string.error_telefone_obrigatorio));
            focusView = mTelefoneView;
            cancel = true;
        }
        if (mRgView.getText().toString().isEmpty() || mRgView.getText().toString() == null) {
            mRgView.setError(getString(R.string.error_rg_obrigatorio));
            focusView = mRgView;
            cancel = true;
        }
        if (mCpfView.getText().toString().isEmpty() || mCpfView.getText().toString() == null) {
            mCpfView.setError(getString(R.string.error_cpf_obrigatorio));
            focusView = mCpfView;
            cancel = true;
        }

        // For CNH the number is checked first. Only when the number is present is a missing image
        // reported, on the same field, so at most one of the two messages shows. A Uri counts as
        // present even when it came from the stored profile or from a camera capture that has not
        // finished.
        if (mCnhView.getText().toString().isEmpty() || mCnhView.getText().toString() == null) {
            mCnhView.setError(getString(R.string.error_cnh_obrigatorio));
            focusView = mCnhView;
            cancel = true;
        }
        else if (imageCnhImagemUri == null) {
            mCnhView.setError(getString(R.string.error_cnh_imagem_obrigatorio));
            focusView = mCnhView;
            cancel = true;
        }

        // Same rule as CNH: the RENAVAN number must be filled, and only then is a missing RENAVAN
        // image reported on the number field.
        if (mRenavanView.getText().toString().isEmpty() || mRenavanView.getText().toString() == null) {
            mRenavanView.setError(getString(R.string.error_renavan_obrigatorio));
            focusView = mRenavanView;
            cancel = true;
        }
        else if (imageRenavanImagemUri == null) {
            mRenavanView.setError(getString(R.string.error_renavan_imagem_obrigatorio));
            focusView = mRenavanView;
            cancel = true;
        }

        if (mMotoPlacaView.getText().toString().isEmpty() || mMotoPlacaView.getText().toString() == null) {
            mMotoPlacaView.setError(getString(R.string.error_moto_placa_obrigatorio));
            focusView = mMotoPlacaView;
            cancel = true;
        }

        if (mMotoModeloView.getText().toString().isEmpty() || mMotoModeloView.getText().toString() == null) {
            mMotoModeloView.setError(getString(R.string.error_moto_modelo_obrigatorio));
            focusView = mMotoModeloView;
            cancel = true;
        }

        if (mEstadoView.getText().toString().isEmpty() || mEstadoView.getText().toString() == null) {
            mEstadoView.setError(getString(R.string.error_estado_obrigatorio));
            focusView = mEstadoView;
            cancel = true;
        }

        if (mCidadeView.getText().toString().isEmpty() || mCidadeView.getText().toString() == null) {
            mCidadeView.setError(getString(R.string.error_cidade_obrigatorio));
            focusView = mCidadeView;
            cancel = true;
        }


        // The full name must consist of letters, accented Latin-1 letters, digits or spaces after
        // trimming, so an empty name also fails here.
        if (!isBasicTextInputValid(fullname)) {
            mFullnameView.setError(getString(R.string.error_invalid_fullname));
            focusView = mFullnameView;
            cancel = true;
        }

        // The photo is required unless a new one was picked or a stored one was loaded into
        // imagePerfilUri. The error goes on the label because the image view has no setError.
        if (!isImageChanged && imagePerfilUri == null) {
            mImagePerfilLabel.setError(getString(R.string.error_field_required));
            focusView = mImagePerfilLabel;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every check that sets cancel also
        // sets focusView.
        if (cancel) {
            // There was an error; don't attempt the edit and focus the
            // form field with an error.
            focusView.requestFocus();
            return false;
        } else {
            // Everything is good
            return true;
        }
    }

    /**
     * Runs only when isValidForm passes, then builds a FormEditUserProfile from the current field
     * values and hands it to editProfile. The name is split at the first whitespace: "Ana Maria
     * Souza" gives first name "Ana" and last name "Maria Souza", while "Ana" alone sets no last
     * name. Any failure while building the profile image bitmap ends the save with a snackbar and
     * no request.
     */
    protected void attemptEditProfile() {
        if (isValidForm()) {
            // Store values at the time of the edit attempt.
            String email = mEmailView.getText().toString();
            String fullname = mFullnameView.getText().toString();
            String telefone = mTelefoneView.getText().toString();
            String cidade = mCidadeView.getText().toString();
            String estado = mEstadoView.getText().toString();
            String rg = mRgView.getText().toString();
            String cpf = mCpfView.getText().toString();
            String cnh = mCnhView.getText().toString();
            String renavan = mRenavanView.getText().toString();
            String modeloMoto = mMotoModeloView.getText().toString();
            String placaMoto = mMotoPlacaView.getText().toString();


            // NORMALIZACAO
            String [] name_split = fullname.split("\\s",2);

            FormEditUserProfile form = new FormEditUserProfile(email, telefone, name_split[0]);

            if (name_split.length > 1) {
                form.setLastName(name_split[1]);
            }

            form.setCidade(cidade);
            form.setmEstado(estado);
            form.setmRg(rg);
            form.setmCpf(cpf);
            form.setmCnh(cnh);
            form.setmRenavan(renavan);
            form.setmMotoModelo(modeloMoto);
            form.setmMotoPlaca(placaMoto);

            // The upload bitmap is copied from the view's drawing cache and rotated by the view's
            // current rotation. Turns made with the rotate button, or the orientation applied on a
            // gallery pick, therefore end up in the pixels. A view rotation of 90 yields a bitmap
            // turned 90 degrees clockwise.
            if (isImageChanged) {
                try {
                    imagePerfilBitmap = imagePerfil.getDrawingCache();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(imagePerfil.getRotation());
                    imagePerfilBitmap = Bitmap.createBitmap(imagePerfilBitmap, 0, 0,
                            imagePerfilBitmap.getWidth(), imagePerfilBitmap.getHeight(),
                            matrix, true);
                    form.setImagem(imagePerfilBitmap);
                } catch (OutOfMemoryError error) {
                    SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                    error.printStackTrace();
                    return;
                } catch (Exception exception) {
                    SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_image_cannot_created)).show();
                    exception.printStackTrace();
                    return;
                }
            }

            // Document bitmaps are attached only when one was picked in this session; images
            // already stored on the server are not sent again. An OutOfMemoryError here cancels
            // the save, while any other exception is only logged and the request is still sent.
            try {
                if ( imageAlvaraBitmap != null ) {
                    form.setAlvaraImagem(imageAlvaraBitmap);
                }
                if ( imageCnhBitmap != null ) {
                    form.setCnhImagem(imageCnhBitmap);
                }
                if ( imageRenavanBitmap != null ) {
                    form.setRenavanImagem(imageRenavanBitmap);
                }
            } catch (OutOfMemoryError error) {
                SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                error.printStackTrace();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Passes the application context for building the request and this activity as the
            // listener that receives the outcome.
            editProfile(getApplicationContext(),form, this);

        } // else Form is invalid
    }

    /**
     * identify action request number (eg. CAMERA_REQUEST_FOTO_PERFIL)
     * related with a camera request (eg. "imagePerfil")
     *
     * @return action request id
     */
    protected int getCameraActionRequest(String field_request) {
        // Returns -1 for an empty or unknown key. A null key throws NullPointerException at
        // isEmpty. For example, "imageCnh" maps to 31.
        int actionRequest = -1;
        if (!field_request.isEmpty()) {
            if (field_request.equals(REQUEST_FOTO_PERFIL)) {
                actionRequest = CAMERA_REQUEST_FOTO_PERFIL;
            } else if (field_request.equals(REQUEST_FOTO_CNH)) {
                actionRequest = CAMERA_REQUEST_FOTO_CNH;
            } else if (field_request.equals(REQUEST_FOTO_RENAVAN)) {
                actionRequest = CAMERA_REQUEST_FOTO_RENAVAN;
            } else if (field_request.equals(REQUEST_FOTO_ALVARA)) {
                actionRequest = CAMERA_REQUEST_FOTO_ALVARA;
            }
        }
        return actionRequest;
    }

    /**
     * Obtain saving imagem Uri, global to Activity
     */
    protected Uri getCameraImageUri(String field_request) {
        // Creates a new, empty MediaStore image entry for the camera to write into and stores its
        // Uri in the slot's field. The camera branch of onActivityResult reads the file back
        // through that field, not through the result intent. The Uri is set before any photo
        // exists, which is why onActivityResult clears the CNH and RENAVAN Uris again when the
        // capture is cancelled. Returns null for an empty or unknown key.
        Uri uri = null;

        if (!field_request.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Nova imagem");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Tirada da camera");

            if (field_request.equals(REQUEST_FOTO_PERFIL)) {
                imagePerfilUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = imagePerfilUri;
            } else if (field_request.equals(REQUEST_FOTO_CNH)) {
                imageCnhImagemUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = imageCnhImagemUri;
            } else if (field_request.equals(REQUEST_FOTO_RENAVAN)) {
                imageRenavanImagemUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = imageRenavanImagemUri;
            } else if (field_request.equals(REQUEST_FOTO_ALVARA)) {
                imageAlvaraImagemUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = imageAlvaraImagemUri;
            }
        }

        return uri;
    }

    /**
     * identify action request number (eg. ALBUM_REQUEST_FOTO_PERFIL)
     * related with a gallery request (eg. "imagePerfil")
     *
     * @return action request id
     */
    protected int getGalleryActionRequest(String field_request) {
        // Gallery counterpart of getCameraActionRequest: "imageRenavan" maps to 22, and an empty
        // or unknown key gives -1.
        int actionRequest = -1;

        if (!field_request.isEmpty()) {
            if (field_request.equals(REQUEST_FOTO_PERFIL)) {
                actionRequest = ALBUM_REQUEST_FOTO_PERFIL;
            } else if (field_request.equals(REQUEST_FOTO_CNH)) {
                actionRequest = ALBUM_REQUEST_FOTO_CNH;
            } else if (field_request.equals(REQUEST_FOTO_RENAVAN)) {
                actionRequest = ALBUM_REQUEST_FOTO_RENAVAN;
            } else if (field_request.equals(REQUEST_FOTO_ALVARA)) {
                actionRequest = ALBUM_REQUEST_FOTO_ALVARA;
            }
        }

        return actionRequest;
    }

    /**
     * Offers camera or gallery for one image slot. The camera branch creates the output Uri first
     * and starts the capture with the slot's camera code. The gallery branch goes through the
     * storage permission check with the slot's gallery code, and that same code later opens the
     * picker.
     */
    protected void callGalleryOrCamera(final String field_request) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Imagem da:");
        builder.setNeutralButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = getCameraImageUri(field_request);

                // IMPORTANTE passar o uri para receber o output da camera
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, getCameraActionRequest(field_request));
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Galeria", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkOrRequestReadExternalStoragePermission(getGalleryActionRequest(field_request));
                        dialog.dismiss();
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * Open the gallery picker
     */
    protected void callGalleryActivity(int action_request) {
        // Any image MIME type can be picked. The result arrives in onActivityResult under
        // action_request, which must be one of the four gallery codes to be handled there.
        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        albumIntent.setType("image/*");
        startActivityForResult(albumIntent, action_request);
    }

    /*
     * Rotate Image
     */
    protected void rotateImageToRight() {
        // Adds a quarter turn clockwise and wraps at 360, so 270 becomes 0 rather than 360. Only
        // the view turns here; the pixels are turned when attemptEditProfile builds the upload
        // bitmap.
        if (imagePerfil != null) {
            imagePerfil.setRotation((imagePerfil.getRotation() + 90) % 360);
        }
    }

    /**
     * Fill profile info and image
     */
    public void fillProfileInfo() {

        // Copies the locally stored profile into the form; with no stored profile nothing is
        // filled and every field stays locked. A text field is reopened only when its stored value
        // is empty. A stored image path is shown and also kept in the slot's Uri field, so
        // validation treats that image as present.
        UserProfile profile = UserProfileManager.getUserProfile(this);

        if (profile != null) {
            mTelefoneView.setText(profile.getTelefone());
            mCidadeView.setText(profile.getCidade());
            mEstadoView.setText(profile.getEstado());

            mFullnameView.setText(profile.getUsuario().getSocialName());
            mEmailView.setText(profile.getUsuario().getEmail());

            mRgView.setText(profile.getRg());
            mCpfView.setText(profile.getCpf());
            mCnhView.setText(profile.getCnh());
            mRenavanView.setText(profile.getRenavan());
            mMotoModeloView.setText(profile.getModeloMoto());
            mMotoPlacaView.setText(profile.getPlacaMoto());


            // Makes CNH modifiable
            if (profile.getCnh().isEmpty()) {
                mCnhView.setEnabled(true);
                mCnhView.setFocusableInTouchMode(true);
                mCnhView.setOnClickListener(null);
            }

            if (profile.getRenavan().isEmpty()) {
                mRenavanView.setEnabled(true);
                mRenavanView.setFocusableInTouchMode(true);
                mRenavanView.setOnClickListener(null);
            }

            if (profile.getModeloMoto().isEmpty()) {
                mMotoModeloView.setEnabled(true);
                mMotoModeloView.setFocusableInTouchMode(true);
                mMotoModeloView.setOnClickListener(null);
            }

            if (profile.getPlacaMoto().isEmpty()) {
                mMotoPlacaView.setEnabled(true);
                mMotoPlacaView.setFocusableInTouchMode(true);
                mMotoPlacaView.setOnClickListener(null);
            }

            if (profile.getImagem() != null && !profile.getImagem().isEmpty()) {
                // Stored image paths are appended to the server base address before Fresco loads
                // them into the view.
                imagePerfilUri = Uri.parse("https://app-server.example"+profile.getImagem());
                imagePerfil.setImageURI(imagePerfilUri);
            }

            // Without a stored CNH image the picker listener replaces the locked-field dialog;
            // with one, the image stays locked. The RENAVAN image below follows the same rule.
            if (profile.getCnhImagem() != null && !profile.getCnhImagem().isEmpty()) {
                imageCnhImagemUri = Uri.parse("https://app-server.example"+profile.getCnhImagem());
                mCnhImagem.setImageURI(imageCnhImagemUri);
            } else {
                // Enable changing record
                mCnhImagem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callGalleryOrCamera(REQUEST_FOTO_CNH);
                    }
                });
            }

            if (profile.getRenavanImagem() != null && !profile.getRenavanImagem().isEmpty()) {
                imageRenavanImagemUri = Uri.parse("https://app-server.example"+profile.getRenavanImagem());
                mRenavanImagem.setImageURI(imageRenavanImagemUri);
            } else {
                // Enable changing record
                mRenavanImagem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callGalleryOrCamera(REQUEST_FOTO_RENAVAN);
                    }
                });
            }

            // The alvara image is only displayed here. No branch attaches its picker, so a click
            // keeps showing the locked-field dialog.
            if (profile.getAlvaraImagem() != null && !profile.getAlvaraImagem().isEmpty()) {
                imageAlvaraImagemUri = Uri.parse("https://app-server.example"+profile.getAlvaraImagem());
                mAlvaraImagem.setImageURI(imageAlvaraImagemUri);
            }
        }
    }

    /**
     * Send the edited profile to the server
     *
     * @param context
     * @param form
     * @param listener
     */
    public static void editProfile(Context context, FormEditUserProfile form, LoginHmacListener listener){
        // Sends the form as a PATCH to a URL that ends with the stored profile id and a slash. A
        // missing id (-1) is reported straight to the listener as 404 with no network call, and a
        // null request from HmacJsonRequest is reported as -1. The request gets a 20000 ms initial
        // timeout and up to 3 retries with backoff multiplier 1.0, so at most four attempts are
        // made before the error listener runs.
        long userProfileId = UserProfileManager.getUserProfileID(context);
        if (userProfileId == -1) {
            listener.callbackErrorLoginHmac(404,
                    context.getString(R.string.login_error_no_user));
        } else {
            String url = "https://app-server.example/api/v1/cadastro_funcionario/" + Long.toString(userProfileId) +"/";
            HashMap<String, String> params = form.toPostParams();
            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPatch(context,
                    url,
                    params,
                    ProfileSuccessListener(context, listener),
                    ProfileErrorListener(context, listener));
            if (myReq != null) {
                myReq.setRetryPolicy(new DefaultRetryPolicy(20000,    3, 1.0f));

                // The request runs asynchronously on the shared queue, so this method returns
                // before either listener is called.
                MyApplication.addToRequestQueue(myReq);
            } else {
                listener.callbackErrorLoginHmac(-1, "Erro ao criar requisi\u00e7\u00e3o ao servidor.");
            }
        }
    }

    /**
     * Routes results by request code. Camera codes decode the file behind the Uri saved by
     * getCameraImageUri, and gallery codes decode the Uri returned by the picker and record it in
     * the slot. The profile photo is resized within 300 by 300 and shows the rotate button.
     * Document photos are resized within 900 by 900 and shown only if the resize returned a
     * bitmap. Decoding failures show a snackbar anchored on the profile image view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK
        if (resultCode == RESULT_OK) {
            if ((requestCode == CAMERA_REQUEST_FOTO_PERFIL) ||
                    (requestCode == CAMERA_REQUEST_FOTO_CNH) ||
                    (requestCode == CAMERA_REQUEST_FOTO_RENAVAN) ||
                    (requestCode == CAMERA_REQUEST_FOTO_ALVARA)) {

                try {
                    Bitmap imagePerfilRawBitmap = null;
                    switch (requestCode) {
                        case CAMERA_REQUEST_FOTO_PERFIL:
                            // The file is located through the Uri saved in the field by
                            // getCameraImageUri, not through the result intent.
                            imagePerfilRawBitmap = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imagePerfilUri));
                            imagePerfilRawBitmap = BitmapUtil.resize(imagePerfilRawBitmap, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT);
                            imagePerfil.setImageBitmap(imagePerfilRawBitmap);
                            isImageChanged = true;
                            mRotateRightButton.setVisibility(View.VISIBLE);
                            break;
                        case CAMERA_REQUEST_FOTO_CNH:
                            imageCnhBitmap = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageCnhImagemUri));
                            imageCnhBitmap = BitmapUtil.resize(imageCnhBitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                            if (imageCnhBitmap != null) {
                                mCnhImagem.setImageBitmap(imageCnhBitmap);
                            }
                            break;
                        case CAMERA_REQUEST_FOTO_RENAVAN:
                            imageRenavanBitmap = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageRenavanImagemUri));
                            imageRenavanBitmap = BitmapUtil.resize(imageRenavanBitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                            if (imageRenavanBitmap != null) {
                                mRenavanImagem.setImageBitmap(imageRenavanBitmap);
                            }
                            break;
                        case CAMERA_REQUEST_FOTO_ALVARA:
                            imageAlvaraBitmap = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageAlvaraImagemUri));
                            imageAlvaraBitmap = BitmapUtil.resize(imageAlvaraBitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                            if (imageAlvaraBitmap != null) {
                                mAlvaraImagem.setImageBitmap(imageAlvaraBitmap);
                            }
                            break;
                    }


                } catch (OutOfMemoryError error) {
                    SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                    error.printStackTrace();
                } catch (Exception exception) {
                    SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_image_cannot_created)).show();
                    exception.printStackTrace();
                }

            } else if ((requestCode == ALBUM_REQUEST_FOTO_PERFIL) ||
                    (requestCode == ALBUM_REQUEST_FOTO_CNH) ||
                    (requestCode == ALBUM_REQUEST_FOTO_RENAVAN) ||
                    (requestCode == ALBUM_REQUEST_FOTO_ALVARA)) {
                // For a gallery pick the result intent carries the chosen image's Uri. A null Uri
                // shows a read error and leaves every slot unchanged.
                Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        // OK, we have the URI
                        String filePath = BitmapUtil.getRealPathFromURI(this, photoUri);
                        Bitmap raw_bitmap = BitmapFactory.decodeFile(filePath);

                        switch (requestCode) {
                            case ALBUM_REQUEST_FOTO_PERFIL:
                                raw_bitmap = BitmapUtil.resize(raw_bitmap, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT);
                                imagePerfil.setImageBitmap(raw_bitmap);
                                // The orientation from BitmapUtil is applied as a view rotation
                                // rather than to the pixels, and the picked Uri replaces any
                                // stored profile photo Uri.
                                int orientation = BitmapUtil.getOrientation(this, photoUri);
                                imagePerfil.setRotation(orientation);
                                isImageChanged = true;
                                imagePerfilUri = photoUri;
                                mRotateRightButton.setVisibility(View.VISIBLE);
                                break;
                            case ALBUM_REQUEST_FOTO_CNH:
                                imageCnhImagemUri = photoUri;
                                // For documents the Uri is recorded before the resize result is
                                // checked, so isValidForm sees the slot as filled even when the
                                // bitmap comes back null.
                                imageCnhBitmap = BitmapUtil.resize(raw_bitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                                if (imageCnhBitmap != null) {
                                    mCnhImagem.setImageBitmap(imageCnhBitmap);
                                }
                                break;
                            case ALBUM_REQUEST_FOTO_RENAVAN:
                                imageRenavanImagemUri = photoUri;
                                imageRenavanBitmap = BitmapUtil.resize(raw_bitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                                if (imageRenavanBitmap != null) {
                                    mRenavanImagem.setImageBitmap(imageRenavanBitmap);
                                }
                                break;
                            case ALBUM_REQUEST_FOTO_ALVARA:
                                imageAlvaraImagemUri = photoUri;
                                imageAlvaraBitmap = BitmapUtil.resize(raw_bitmap,UPLOAD_IMAGE_DOCS_MAX_WIDTH, UPLOAD_IMAGE_DOCS_MAX_HEIGHT );
                                if (imageAlvaraBitmap != null) {
                                    mAlvaraImagem.setImageBitmap(imageAlvaraBitmap);
                                }
                                break;
                        }


                    } catch (OutOfMemoryError error) {
                        SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                        error.printStackTrace();
                    } catch (Exception exception) {
                        SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_image_cannot_created)).show();
                        exception.printStackTrace();
                    }
                } else {
                    SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_cannot_read_gallery)).show();
                    Log.e("UsuarioActivity", "Uri da imagem nao veio pela galeria");
                }
            }
        } else if (requestCode == CAMERA_REQUEST_FOTO_CNH && imageCnhBitmap == null) {
            // Camera cancelled: no document image was taken
            imageCnhImagemUri = null;
        } else if (requestCode == CAMERA_REQUEST_FOTO_RENAVAN && imageRenavanBitmap == null) {
            // Same reset for RENAVAN, so a cancelled capture cannot satisfy the image check in
            // isValidForm through the Uri created before it. Only the CNH and RENAVAN slots are
            // reset this way.
            imageRenavanImagemUri = null;
        }
    }

    /**
     * Parses the response body into a UserProfile through UserProfileManager and passes it to the
     * listener; the JSON is logged at debug level first.
     */
    private static Response.Listener<JSONObject> ProfileSuccessListener(final Context context,
                                                                  final LoginHmacListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE >>> ", response.toString());
                UserProfile userProfile = UserProfileManager.parse(context,response.toString());
                listener.callbackLoginHmac(userProfile);
            }
        };
    }

    /**
     * Turns a Volley failure into a code and text for callbackErrorLoginHmac. Any error that
     * carries a message is reported as 401 with that message. Otherwise the error type decides:
     * timeout or no connection gives 504, auth failure 401, a server error its HTTP status and
     * body, other network errors 0, parse errors 999, and anything else -1 with "unknow error".
     */
    private static Response.ErrorListener ProfileErrorListener(final Context context,
                                                               final LoginHmacListener listener){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Com exceções de rede sempre respondo ao listener com error 401
                // não autorizado. Então caso exista uma mensagem setada pega ela...
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                    listener.callbackErrorLoginHmac(401,error.getMessage());
                }
                else{
                    // ...aqui verificamos o erro que nos foi "devolvido"
                    // e nos adequamos aqui...
                    int error_code = -1;
                    String error_msg = "unknow error";
                    // NoConnectionError is a subclass of NetworkError in Volley. It has to be
                    // tested before the NetworkError branch, or it would be reported as code 0.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        if(error instanceof TimeoutError){
                            error_msg = "Server timeout";
                        }
                        else{
                            error_msg = "No connection";
                        }
                        error_code = 504;
                    }
                    else if(error instanceof AuthFailureError){
                        error_code = 401;
                        error_msg = "Forbidden";
                    }
                    else if(error instanceof ServerError) {
                        // The response body bytes become the message as-is, decoded with the
                        // platform default charset. A 400 body is the one text
                        // callbackErrorLoginHmac shows to the user.
                        error_code = error.networkResponse.statusCode;
                        error_msg = new String(error.networkResponse.data);
                    }
                    else if(error instanceof NetworkError){
                        error_code = 0;
                        error_msg = "Network Error";
                    }
                    else if (error instanceof ParseError)  {
                        error_code = 999;
                        error_msg = "Parse Error";
                    }
                    listener.callbackErrorLoginHmac(error_code, error_msg);
                }
            }
        };
    }

    /**
     * Hands any notification received while this screen is open to
     * NotificationReceiver.notifyUser.
     */
    @Override
    protected void onReceiveNotification(Intent intent) {
        NotificationReceiver.notifyUser(this, intent);
    }

    /**
     * Runs when the PATCH succeeds: returns RESULT_OK with an empty intent to the caller and
     * closes the screen. The parsed profile passed in is not read here.
     */
    @Override
    public void callbackLoginHmac(UserProfile userProfile) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        // A toast outlasts the finishing activity, a snackbar would go with it
        Toast.makeText(getApplicationContext(), "Perfil alterado com sucesso", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Only code 400 shows the server's own text. Every other code, including the 401 used for
     * errors that carry a message, shows the generic retry message.
     */
    @Override
    public void callbackErrorLoginHmac(int error_code, String error_msg) {
        if(error_code == 400){
            // Recebemos uma mensagem de erro mais objetiva do server.
            showErrorSnackbar(error_msg);
        }
        else{
            showErrorSnackbar("Erro ao editar perfil. Tente novamente");
        }
    }

    /**
     * Adds the emergency action to the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The emergency item opens EmergencyActivity; every other item, including Home/Up, goes to
        // the superclass.
        if (id == R.id.action_emergency) {
            Intent in = new Intent(this,EmergencyActivity.class);
            startActivity(in);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Loose check: any string containing both "@" and "." passes, in any order.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") && email.contains(".");
    }

    /**
     * Fewer than 4 characters counts as short: "abc" is short, "abcd" is not.
     */
    private boolean isShortPassword(String password) {
        return password.length() < 4;
    }

    /**
     * Valid means at least 4 characters and only ASCII letters and digits: "abc1" passes, "ab-12"
     * fails.
     */
    private boolean isPasswordValid(String password) {
        return !isShortPassword(password) && password.matches("[A-Za-z0-9]+");
    }

    /**
     * The trimmed text must hold one or more ASCII letters, digits, whitespace or characters from
     * U+00C0 to U+00FF. "José Silva" passes, while "O'Brien" and a blank string fail.
     */
    private boolean isBasicTextInputValid(String text) {
        return text.trim().matches("[A-Za-z\\u00C0-\\u00ff0-9\\s]+");
    }

    /**
     * Opens the gallery at once when read access is already granted. Otherwise it requests the
     * permission with action_request as the request code, so onRequestPermissionsResult can open
     * the gallery for the same slot. When Android says a rationale should be shown, a dialog
     * explains first, and only its positive button triggers the request.
     */
    protected void checkOrRequestReadExternalStoragePermission(final int action_request) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            Log.d("READ_EXTERNAL_STORAGE","PERMISSION_GRANTED");
            callGalleryActivity(action_request);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.permission_read_external_storage));
                builder.setPositiveButton(getString(R.string.dialog_positive_button_default_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Explicação dada. Now request to user
                                ActivityCompat.requestPermissions(mSelfActivity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        action_request);
                            }
                        });
                builder.setNegativeButton(getString(R.string.dialog_negative_button_default_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining in the rationale dialog shows an error snackbar if the
                                // root layout is found; no permission request is made.
                                View rootView = findViewById(R.id.root_layout_activity);
                                if (rootView != null) {
                                    SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView,
                                            getString(R.string.permission_read_external_storage_error)).show();
                                }
                            }
                        });
                builder.show();

            } else {
                // ALL right, no explicação precisada. Now request to user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        action_request);
            }
        }
    }

    /**
     * Handles only the four gallery codes, which are the codes passed to requestPermissions. An
     * empty result, as Android returns when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if ((requestCode == ALBUM_REQUEST_FOTO_PERFIL) ||
                (requestCode == ALBUM_REQUEST_FOTO_CNH) ||
                (requestCode == ALBUM_REQUEST_FOTO_RENAVAN) ||
                (requestCode == ALBUM_REQUEST_FOTO_ALVARA))
        {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // OK! Permission granted
                Log.d("READ_EXTERNAL_STORAGE","PERMISSION_GRANTED");
                callGalleryActivity(requestCode);
            } else {
                Log.e("READ_EXTERNAL_STORAGE","PERMISSION_DENIED");
                View rootView = findViewById(R.id.root_layout_activity);
                if (rootView != null) {
                    SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView,
                            getString(R.string.permission_read_external_storage_error)).show();
                }
            }
        }
    }

    /**
     * Block all form elements that cannot be modified
     */
    private void blockAllFormElements() {
        // Puts every text field and all four image views into a locked state. They stay enabled
        // and clickable but not focusable, so the keyboard cannot open on them, and a click shows
        // a dialog saying the field cannot be edited. This replaces every listener set before it
        // in onCreate; fillProfileInfo undoes it later for empty fields and for missing CNH and
        // RENAVAN images.
        ArrayList<View> formElements = new ArrayList<>();

        formElements.add(mEmailView);
        formElements.add(mFullnameView);
        formElements.add(mTelefoneView);
        formElements.add(mCidadeView);
        formElements.add(mEstadoView);
        formElements.add(mRgView);
        formElements.add(mCpfView);
        formElements.add(mCnhView);
        formElements.add(mRenavanView);
        formElements.add(mMotoPlacaView);
        formElements.add(mMotoModeloView);
        formElements.add(imagePerfil);
        formElements.add(mAlvaraImagem);
        formElements.add(mRenavanImagem);
        formElements.add(mCnhImagem);

        for (View elem: formElements) {
            elem.setClickable(true);
            elem.setEnabled(true);
            elem.setActivated(false);
            elem.setFocusable(false);

            // Each view gets its own listener instance, and each builds a fresh dialog on every
            // click.
            elem.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PerfilUsuarioActivity.this);
                            builder.setTitle(getString(R.string.dialog_title_edit_forbidden));
                            builder.setMessage(getString(R.string.dialog_msg_edit_forbidden));
                            builder.setPositiveButton(getString(R.string.dialog_positive_button_edit_forbidden),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }
            );
        }
    }
}
