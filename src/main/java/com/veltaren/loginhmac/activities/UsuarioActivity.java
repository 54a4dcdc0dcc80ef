/*
 * Runs a registration screen that collects personal data, vehicle details, a profile photo and
 * document photos, then sends them to LoginHmac.signup. Registration takes two steps. The first
 * save button validates every field and, if all pass, swaps the form for a terms-of-use panel.
 * Ticking the checkbox enables the second button, which builds a FormSignupUserProfile and submits
 * it with this activity as the callback listener. Each photo goes through the same path: a source
 * dialog, a permission check, then a camera or gallery intent. onActivityResult decodes, resizes
 * and stores the result in the bitmap and Uri fields, which validation and submission read later.
 */
package com.veltaren.loginhmac.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.R;
import com.veltaren.loginhmac.forms.FormSignupUserProfile;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.utils.Mask;
import com.veltaren.utils.BitmapUtil;
import com.veltaren.utils.SnackbarCreator;

/**
 * Implements LoginHmacListener so that LoginHmac.signup can report success or failure back through
 * callbackLoginHmac and callbackErrorLoginHmac.
 */
public class UsuarioActivity extends AppCompatActivity implements LoginHmacListener
{
	/**
	 * Each request code serves as both the startActivityForResult code and the permission request
	 * code, so all eight values must stay distinct. For example, camera CNH is 31 and album CNH is
	 * 32.
	 */
	private static final int CAMERA_REQUEST_FOTO_PERFIL = 1;
	private static final int CAMERA_REQUEST_FOTO_CNH = 31;
	private static final int CAMERA_REQUEST_FOTO_ALVARA = 41;
	private static final int CAMERA_REQUEST_FOTO_RENAVAN = 21;

	private static final int ALBUM_REQUEST_FOTO_PERFIL = 2;
	private static final int ALBUM_REQUEST_FOTO_CNH = 32;
	private static final int ALBUM_REQUEST_FOTO_ALVARA = 42;
	private static final int ALBUM_REQUEST_FOTO_RENAVAN = 22;

	/**
	 * These keys are passed from the image click handlers into callGalleryOrCamera, which maps
	 * them to a camera or album request code.
	 */
	private static final String REQUEST_FOTO_PERFIL = "imagePerfil";
	private static final String REQUEST_FOTO_CNH = "imageCnh";
	private static final String REQUEST_FOTO_ALVARA = "imageAlvara";
	private static final String REQUEST_FOTO_RENAVAN = "imageRenavan";

	/**
	 * imagePerfilUri receives the MediaStore entry created before a profile camera launch.
	 * imagePerfilBitmap is filled only at submission, from the view's drawing cache.
	 */
	Bitmap imagePerfilBitmap = null;
	Uri imagePerfilUri = null;
	/**
	 * Becomes true only when a profile photo result is loaded. It gates the profile-photo
	 * validation and the attachment of that photo to the form.
	 */
	private boolean isImageChanged = false;

	/**
	 * Each document has a button that shows its preview, a resized bitmap and the Uri the camera
	 * writes to. Validation treats a non-null bitmap as proof that the document photo was
	 * supplied.
	 */
	ImageButton mRenavanImagem = null;
	Bitmap imageRenavanBitmap = null;
	Uri imageRenavanImagemUri = null;

	ImageButton mCnhImagem = null;
	Bitmap imageCnhBitmap = null;
	Uri imageCnhImagemUri = null;

	ImageButton mAlvaraImagem = null;
	Bitmap imageAlvaraBitmap = null;
	Uri imageAlvaraImagemUri = null;

	/**
	 * Bounds passed to BitmapUtil.resize: 300 for the profile photo and 900 for the document
	 * photos.
	 */
	private static final int UPLOAD_IMAGE_MAX_WIDTH = 300;
	private static final int UPLOAD_IMAGE_MAX_HEIGHT = 300;
	private static final int UPLOAD_IMAGE_DOCS_MAX_WIDTH = 900;
	private static final int UPLOAD_IMAGE_DOCS_MAX_HEIGHT = 900;

	// UI references.
	private AutoCompleteTextView mEmailView;
	private AutoCompleteTextView mEmailConfirmView;
	private EditText mPasswordView;
	private EditText mPasswordConfirmView;
	private EditText mFullnameView;

	private EditText mTelefoneView;
	private EditText mCidadeView;
	private EditText mEstadoView;
	private EditText mRgView;
	private EditText mCpfView;
	private EditText mCnhView;
	private EditText mRenavanView;
	private EditText mMotoModeloView;
	private EditText mMotoPlacaView;

	private TextView mImagePerfilLabel;
	private View mProgressView;
	private ScrollView mFormView;
	private Activity mSelfActivity;

	/**
	 * Only rgMask and cpfMask are built in onCreate, through Mask.insert with a pattern string.
	 */
	private TextWatcher rgMask;
	private TextWatcher cpfMask;
	private TextWatcher cnhMask;
	private TextWatcher telMask;

	/**
	 * The checkbox controls whether save2 is enabled. mTermosDeUsoView is the panel shown in place
	 * of the form between validation and submission.
	 */
	protected CheckBox mAceitoCheckBox;
	protected View mTermosDeUsoView;

	/**
	 * Its drawing cache is enabled in onCreate so that attemptSignup can capture the bitmap as it
	 * is displayed.
	 */
	SimpleDraweeView imagePerfil;

	private ImageButton mRotateRightButton;
	Button changePassword;
	Button save;
	Button save2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSelfActivity = this;

		// Fresco must be initialized before setContentView, because the layout inflates a
		// SimpleDraweeView.
		Fresco.initialize(this);

		setContentView(R.layout.activity_usuario);

		// forms
		mFormView = (ScrollView) findViewById(R.id.user_form);

		mTelefoneView = (EditText) findViewById(R.id.userPhone);
		mCidadeView = (EditText) findViewById(R.id.profileCidade);
		mEstadoView = (EditText) findViewById(R.id.profileEstado);
		mEmailConfirmView = (AutoCompleteTextView) findViewById(R.id.userEmailConfirm);
		mPasswordConfirmView = (EditText) findViewById(R.id.userPasswordConfirm);

		// Formats the phone number as the user types.
		mTelefoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		save = (Button) findViewById(R.id.userSaveButton);
		// The handlers reference views assigned further down in onCreate. That works because
		// clicks arrive only after onCreate returns. Each failing check sets its own error and
		// overwrites focusView, so focus lands on the last failing check in this order. For
		// example, if the password is empty, the city is empty and everything else is valid, the
		// city field gets focus.
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reset errors.
				mEmailView.setError(null);
				mPasswordView.setError(null);
				mFullnameView.setError(null);
				mTelefoneView.setError(null);
				mCidadeView.setError(null);
				mEstadoView.setError(null);
				mImagePerfilLabel.setError(null);
				mCnhView.setError(null);
				mRenavanView.setError(null);
				mRgView.setError(null);
				mEstadoView.setError(null);
				mMotoModeloView.setError(null);
				mMotoPlacaView.setError(null);

				// Get values
				String email = mEmailView.getText().toString();
				String password = mPasswordView.getText().toString();

				String emailConfirm = mEmailConfirmView.getText().toString();
				String passwordConfirm = mPasswordConfirmView.getText().toString();

				String fullname = mFullnameView.getText().toString();
				String telefone = mTelefoneView.getText().toString();
				String cidade = mCidadeView.getText().toString();

				boolean cancel = false;
				View focusView = null;

				// Check for a valid password.
				if (!password.equals(passwordConfirm))
				{
					mPasswordView.setError(getString(R.string.error_diferent_password));
					focusView = mPasswordView;
					cancel = true;
				}
				else if (TextUtils.isEmpty(password) || isShortPassword(password))
				{
					mPasswordView.setError(getString(R.string.error_short_password));
					focusView = mPasswordView;
					cancel = true;
				}
				else if (!isPasswordValid(password))
				{
					mPasswordView.setError(getString(R.string.error_invalid_password));
					focusView = mPasswordView;
					cancel = true;
				}

				// Check for a valid email address.
				if (!email.equals(emailConfirm))
				{
					mEmailView.setError(getString(R.string.error_diferent_email));
					focusView = mEmailView;
					cancel = true;
				}
				else if (TextUtils.isEmpty(email))
				{
					mEmailView.setError(getString(R.string.error_field_required));
					focusView = mEmailView;
					cancel = true;
				}
				else if (!isEmailValid(email))
				{
					mEmailView.setError(getString(R.string.error_invalid_email));
					focusView = mEmailView;
					cancel = true;
				}

				// Each required text field that is empty gets its own error, and the flow
				// continues so that every failing field is marked in one pass.
				if (mTelefoneView.getText().toString().isEmpty() || mTelefoneView.getText().toString() == null)
				{
					mTelefoneView.setError(getString(R.string.error_telefone_obrigatorio));
					focusView = mTelefoneView;
					cancel = true;
				}

				if (mRgView.getText().toString().isEmpty() || mRgView.getText().toString() == null)
				{
					mRgView.setError(getString(R.string.error_rg_obrigatorio));
					focusView = mRgView;
					cancel = true;
				}

				if (mCpfView.getText().toString().isEmpty() || mCpfView.getText().toString() == null)
				{
					mCpfView.setError(getString(R.string.error_cpf_obrigatorio));
					focusView = mCpfView;
					cancel = true;
				}

				// verify cnh
				if (mCnhView.getText().toString().isEmpty() || mCnhView.getText().toString() == null)
				{
					mCnhView.setError(getString(R.string.error_cnh_obrigatorio));
					focusView = mCnhView;
					cancel = true;
				}
				else
				{
					if (imageCnhBitmap == null)
					{
						mCnhView.setError(getString(R.string.error_cnh_imagem_obrigatorio));
						focusView = mCnhView;
						cancel = true;
					}
				}

				// verify renavan
				if (mRenavanView.getText().toString().isEmpty() || mRenavanView.getText().toString() == null)
				{
					mRenavanView.setError(getString(R.string.error_renavan_obrigatorio));
					focusView = mRenavanView;
					cancel = true;
				}
				else
				{
					if (imageRenavanBitmap == null)
					{
						mRenavanView.setError(getString(R.string.error_renavan_imagem_obrigatorio));
						focusView = mRenavanView;
						cancel = true;
					}
				}

				if (mMotoPlacaView.getText().toString().isEmpty() || mMotoPlacaView.getText().toString() == null)
				{
					mMotoPlacaView.setError(getString(R.string.error_moto_placa_obrigatorio));
					focusView = mMotoPlacaView;
					cancel = true;
				}
				if (mMotoModeloView.getText().toString().isEmpty() || mMotoModeloView.getText().toString() == null)
				{
					mMotoModeloView.setError(getString(R.string.error_moto_modelo_obrigatorio));
					focusView = mMotoModeloView;
					cancel = true;
				}

				if (mEstadoView.getText().toString().isEmpty() || mEstadoView.getText().toString() == null)
				{
					mEstadoView.setError(getString(R.string.error_estado_obrigatorio));
					focusView = mEstadoView;
					cancel = true;
				}

				if (mCidadeView.getText().toString().isEmpty() || mCidadeView.getText().toString() == null)
				{
					mCidadeView.setError(getString(R.string.error_cidade_obrigatorio));
					focusView = mCidadeView;
					cancel = true;
				}

				// An empty or all-space name fails, because the pattern needs at least one
				// character after trimming.
				if (!isBasicTextInputValid(fullname))
				{
					mFullnameView.setError(getString(R.string.error_invalid_fullname));
					focusView = mFullnameView;
					cancel = true;
				}

				// verify if the mImagePerfil was changed
				if (!isImageChanged)
				{
					mImagePerfilLabel.setError(getString(R.string.error_field_required));
					focusView = mImagePerfilLabel;
					cancel = true;
				}

				// On success nothing is sent yet. The terms page is loaded into the WebView and
				// the form is hidden, and submission waits for save2.
				if (!cancel)
				{
					// atualiza o link de termos de serviço
					WebView web = (WebView) findViewById(R.id.web_terms_of_use);
					web.loadUrl("http://rotaxi.example/static/hotsite/termosMototaxista.html");
					mTermosDeUsoView.setVisibility(View.VISIBLE);
					mFormView.setVisibility(View.GONE);

				}
				else
				{
					// There was an error; don't attempt login and focus the first
					// form field with an error.
					focusView.requestFocus();
				}
			}
		});

		save2 = (Button) findViewById(R.id.userSaveButton2);
		// The second step: this button builds and sends the form.
		save2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptSignup();
			}
		});

		mAceitoCheckBox = (CheckBox) findViewById(R.id.checkbox_aceito);
		mAceitoCheckBox.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The label and enabled state of save2 follow the checkbox, so submission
						// is possible only while the box is ticked.
						boolean aceito = mAceitoCheckBox.isChecked();
						mAceitoCheckBox.setChecked(aceito);
						String s = "Não aceito";
						if (aceito) { s = "Aceitar e continuar"; }
						save2.setText(s);
						save2.setEnabled(aceito);
					}
				}
		);

		mTermosDeUsoView = findViewById(R.id.form_terms_of_uso);

		// RG
		mRgView = (EditText) findViewById(R.id.profileRG);
		// The watchers constructed from the pattern strings are attached to the RG and CPF fields.
		rgMask = Mask.insert("########-##", mRgView);
		mRgView.addTextChangedListener(rgMask);

    // CPF
		mCpfView = (EditText) findViewById(R.id.profileCPF);
    cpfMask = Mask.insert("###.###.###-##", mCpfView);
    mCpfView.addTextChangedListener(cpfMask);

    mCnhView = (EditText) findViewById(R.id.profileCNH);
		mRenavanView = (EditText) findViewById(R.id.profileRenavan);
		mMotoModeloView = (EditText) findViewById(R.id.profileModeloMoto);
		mMotoPlacaView = (EditText) findViewById(R.id.profileMotoPlaca);

		mEmailView = (AutoCompleteTextView) findViewById(R.id.userEmail);
		mPasswordView = (EditText) findViewById(R.id.userPassword);
		mFullnameView = (EditText) findViewById(R.id.userFullName);
		mProgressView = findViewById(R.id.signup_progress);
		mImagePerfilLabel = (TextView) findViewById(R.id.userImagemPerfilLabel);

		imagePerfil = (SimpleDraweeView) findViewById(R.id.imagePerfil);
		// Required so that getDrawingCache in attemptSignup returns the currently rendered bitmap.
		imagePerfil.setDrawingCacheEnabled(true);
		imagePerfil.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each image view passes its own key, which later selects both the request
						// code and the fields that receive the result.
						callGalleryOrCamera(REQUEST_FOTO_PERFIL);
					}
				}
		);

		mCnhImagem = (ImageButton) findViewById(R.id.profileCNHImage);
		mCnhImagem.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						callGalleryOrCamera(REQUEST_FOTO_CNH);
					}
				}
		);

		mRenavanImagem = (ImageButton) findViewById(R.id.profileRenavanImage);
		mRenavanImagem.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						callGalleryOrCamera(REQUEST_FOTO_RENAVAN);
					}
				}
		);

		// mAlvaraImagem
		mAlvaraImagem = (ImageButton) findViewById(R.id.profileAlvaraImage);
		mAlvaraImagem.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						callGalleryOrCamera(REQUEST_FOTO_ALVARA);
					}
				}
		);

		// rotate button
		mRotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
		// The rotate button is revealed only after a profile photo loads, and it affects only the
		// profile view.
		mRotateRightButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						rotateImageToRight();
					}
				}
		);
	}

	/**
	 * Rotates the view, not the bitmap, in 90-degree steps that wrap. For example, 270 + 90 = 360,
	 * and 360 % 360 = 0. attemptSignup applies this rotation to the pixels at submit time.
	 */
	protected void rotateImageToRight()
	{
		if (imagePerfil != null)
		{
			imagePerfil.setRotation((imagePerfil.getRotation() + 90) % 360);
		}
	}

	/**
	 * Returns -1 for an empty or unrecognized key. -1 is in neither code set, so
	 * checkOrRequestReadExternalStoragePermission launches nothing for it when permission is
	 * already granted.
	 */
	protected int getCameraActionRequest(String field_request)
	{
		int field_action = -1;

		if (!field_request.isEmpty())
		{
			if (field_request.equals(UsuarioActivity.REQUEST_FOTO_PERFIL))
			{
				field_action = UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_CNH))
			{
				field_action = UsuarioActivity.CAMERA_REQUEST_FOTO_CNH;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_RENAVAN))
			{
				field_action = UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_ALVARA))
			{
				field_action = UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA;
			}
		}
		return field_action;
	}

	/**
	 * Works like the int overload but is keyed by the string. For an unrecognized or empty key it
	 * inserts no entry and returns null.
	 */
	protected Uri getCameraImageUri(String field_request)
	{
		Uri photoUri = null;

		if (!field_request.isEmpty())
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "Nova imagem");
			values.put(MediaStore.Images.Media.DESCRIPTION, "Tirada da camera");

			if (field_request.equals(UsuarioActivity.REQUEST_FOTO_PERFIL))
			{
				imagePerfilUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				photoUri = imagePerfilUri;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_CNH))
			{
				imageCnhImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				photoUri = imageCnhImagemUri;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_RENAVAN))
			{
				imageRenavanImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				photoUri = imageRenavanImagemUri;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_ALVARA))
			{
				imageAlvaraImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				photoUri = imageAlvaraImagemUri;
			}
		}
		return photoUri;
	}

	/**
	 * Creates an empty image entry in external MediaStore and records its Uri in the field
	 * matching the code. The camera writes the full image there, and onActivityResult reads it
	 * back from the same field. An unknown code inserts nothing and returns null.
	 */
	protected Uri getCameraImageUri(int field_action)
	{
		Uri photoUri = null;
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, "Nova imagem");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Tirada da camera");

		if (field_action == UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL)
		{
			imagePerfilUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			photoUri = imagePerfilUri;
		}
		else if (field_action == UsuarioActivity.CAMERA_REQUEST_FOTO_CNH)
		{
			imageCnhImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			photoUri = imageCnhImagemUri;
		}
		else if (field_action == UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN)
		{
			imageRenavanImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			photoUri = imageRenavanImagemUri;
		}
		else if (field_action == UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA)
		{
			imageAlvaraImagemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			photoUri = imageAlvaraImagemUri;
		}
		return photoUri;
	}

	/**
	 * Album counterpart of getCameraActionRequest, also returning -1 for an empty or unknown key.
	 */
	protected int getGalleryActionRequest(String field_request)
	{
		int field_action = -1;

		if (!field_request.isEmpty())
		{
			if (field_request.equals(UsuarioActivity.REQUEST_FOTO_PERFIL))
			{
				field_action = UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_CNH))
			{
				field_action = UsuarioActivity.ALBUM_REQUEST_FOTO_CNH;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_RENAVAN))
			{
				field_action = UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN;
			}
			else if (field_request.equals(UsuarioActivity.REQUEST_FOTO_ALVARA))
			{
				field_action = UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA;
			}
		}
		return field_action;
	}

	/**
	 * Shows a two-button chooser: the neutral button selects the camera and the negative button
	 * selects the gallery. Both go through the permission check with the request code derived from
	 * field_request. The parameter is final so the listeners can capture it.
	 */
	protected void callGalleryOrCamera(final String field_request)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Imagem da:");
		builder.setNeutralButton("Camera", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// for Android 6.0 or higher we need to acquire the permission first
						UsuarioActivity.this.checkOrRequestReadExternalStoragePermission(UsuarioActivity.this.getCameraActionRequest(field_request));

						dialog.dismiss();
					}
				}

		);
		builder.setNegativeButton("Galeria", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// for Android 6.0 or higher we need to acquire the permission first
						UsuarioActivity.this.checkOrRequestReadExternalStoragePermission(UsuarioActivity.this.getGalleryActionRequest(field_request));

						dialog.dismiss();
					}
				}
		);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void callGalleryActivity(int action_request)
	{
		Intent albumIntent = new Intent(Intent.ACTION_PICK);
		albumIntent.setType("image/*");
		startActivityForResult(albumIntent, action_request);
	}

	/**
	 * The output Uri must be created and stored before launching. Because of EXTRA_OUTPUT, the
	 * camera saves to that Uri, and the result is read from the stored field rather than from the
	 * returned intent.
	 */
	protected void callCameraActivity(int action_request)
	{
		// get uri for request_code
		Uri imageUri = getCameraImageUri(action_request);

		// actually call the camera intent
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, action_request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or failed result returns immediately, leaving previously loaded bitmaps and
		// the isImageChanged flag untouched.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		// In camera results, the image is located through the Uri field set by callCameraActivity,
		// converted to a file path, decoded and resized.
		if (requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_CNH
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN)
		{
			try
			{
				Bitmap photo = null;
				switch (requestCode)
				{
					case UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL:
						photo = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imagePerfilUri));
						// The profile photo is only displayed, not kept in a field. It also sets
						// isImageChanged and shows the rotate button. The camera path does not
						// touch the view's rotation.
						photo = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_MAX_HEIGHT);
						imagePerfil.setImageBitmap(photo);
						isImageChanged = true;

						mRotateRightButton.setVisibility(View.VISIBLE);
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_CNH:
						photo = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageCnhImagemUri));
						// The bitmap field is assigned even when resize returns null. In that case
						// the preview is not updated and validation still reports the document
						// photo as missing.
						imageCnhBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
						if (imageCnhBitmap != null)
						{
							mCnhImagem.setImageBitmap(imageCnhBitmap);
						}
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA:
						photo = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageAlvaraImagemUri));
						imageAlvaraBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
						if (imageAlvaraBitmap != null)
						{
							mAlvaraImagem.setImageBitmap(imageAlvaraBitmap);
						}
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN:
						photo = BitmapFactory.decodeFile(BitmapUtil.getRealPathFromURI(this, imageRenavanImagemUri));
						imageRenavanBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
						if (imageRenavanBitmap != null)
						{
							mRenavanImagem.setImageBitmap(imageRenavanBitmap);
						}
						break;

					default:
						break;
				}
			}
			catch (OutOfMemoryError e)
			{
				SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
				e.printStackTrace();
			}
			catch (Exception e)
			{
				SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_image_cannot_created)).show();
				e.printStackTrace();
			}
		}
		else if (requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_CNH
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN)
		{
			// In gallery results, the picked content Uri comes from the returned intent and is
			// turned into a file path before decoding.
			Uri imageUri = data.getData();
			if (imageUri != null)
			{
				try
				{
					// get real path from the content provider uri and decode
					String filePath = BitmapUtil.getRealPathFromURI(this, imageUri);
					Bitmap photo = BitmapFactory.decodeFile(filePath);

					switch (requestCode)
					{
						case UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL:
							photo = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_MAX_HEIGHT);
							imagePerfil.setImageBitmap(photo);
							// For gallery profile photos, the orientation reported by
							// BitmapUtil.getOrientation is applied as the view's rotation instead
							// of rotating the pixels.
							int orientation = BitmapUtil.getOrientation(this, imageUri);
							imagePerfil.setRotation(orientation);
							isImageChanged = true;
							mRotateRightButton.setVisibility(View.VISIBLE);
							break;

						case UsuarioActivity.ALBUM_REQUEST_FOTO_CNH:
							imageCnhBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
							if (imageCnhBitmap != null)
							{
								mCnhImagem.setImageBitmap(imageCnhBitmap);
							}
							break;

						case UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA:
							imageAlvaraBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
							if (imageAlvaraBitmap != null)
							{
								mAlvaraImagem.setImageBitmap(imageAlvaraBitmap);
							}
							break;

						case UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN:
							imageRenavanBitmap = BitmapUtil.resize(photo, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_WIDTH, UsuarioActivity.UPLOAD_IMAGE_DOCS_MAX_HEIGHT);
							if (imageRenavanBitmap != null)
							{
								mRenavanImagem.setImageBitmap(imageRenavanBitmap);
							}
							break;

						default:
							break;
					}
				}
				catch (OutOfMemoryError e)
				{
					SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
					e.printStackTrace();
				}
				catch (Exception e)
				{
					SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_image_cannot_created)).show();
					e.printStackTrace();
				}
			}
			else
			{
				// A gallery result without a Uri produces a snackbar and a log entry, and nothing
				// else changes.
				SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_cannot_read_gallery)).show();
				Log.e("UsuarioActivity", "Uri da imagem nao veio pela galeria");
			}
		}
	}

	/**
	 * Attempts to sign up the account specified by the signup form.
	 * The form is validated beforehand by the save button, so here the
	 * values are collected and sent.
	 */
	private void attemptSignup()
	{
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mFullnameView.setError(null);
		mTelefoneView.setError(null);
		mCidadeView.setError(null);
		mImagePerfilLabel.setError(null);

		// Get values
		String email = mEmailView.getText().toString();
		// Values are read as displayed, so any characters inserted by the masks or the phone
		// formatter are sent along.
		String password = mPasswordView.getText().toString();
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

		// spin the spinner
		showProgress(true);

		// split the fullname in first and last names
		String[] name_split = fullname.split("\\s", 2);
		// Splits at the first whitespace into at most two parts. "Ana Maria Souza" gives first
		// name "Ana" and last name "Maria Souza". A single word sets no last name, and a leading
		// space such as " Ana" makes the first name empty.
		FormSignupUserProfile form = new FormSignupUserProfile(email, password, telefone, name_split[0]);

		if (name_split.length > 1)
		{
			form.setLastName(name_split[1]);
		}

		// The remaining fields are copied unchanged into the form.
		form.setCidade(cidade);
		form.setmEstado(estado);
		form.setmRg(rg);
		form.setmCpf(cpf);
		form.setmCnh(cnh);
		form.setmRenavan(renavan);
		form.setmMotoModelo(modeloMoto);
		form.setmMotoPlaca(placaMoto);

		// add photo of user profile (if exists in form)
		if (isImageChanged)
		{
			try
			{
				// Takes the rendered bitmap and rotates it by the view's rotation so the upload
				// matches what the user saw. At 90 degrees, a 300x200 cache becomes a 200x300
				// bitmap.
				imagePerfilBitmap = imagePerfil.getDrawingCache();

				// handle the rotation of the image view component
				Matrix matrix = new Matrix();
				matrix.postRotate(imagePerfil.getRotation());
				imagePerfilBitmap = Bitmap.createBitmap(imagePerfilBitmap, 0, 0, imagePerfilBitmap.getWidth(), imagePerfilBitmap.getHeight(), matrix, true);
				form.setImagem(imagePerfilBitmap);
			}
			catch (OutOfMemoryError e)
			{
				//happens when the drawing cache from file set in the imageview component is too big
				SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// add docs fotos
		try
		{
			// Document bitmaps are attached only when present. The alvará photo is never required
			// by validation, so it may be absent from the form.
			if (imageAlvaraBitmap != null)
			{
				form.setAlvaraImagem(imageAlvaraBitmap);
			}
			if (imageCnhBitmap != null)
			{
				form.setCnhImagem(imageCnhBitmap);
			}
			if (imageRenavanBitmap != null)
			{
				form.setRenavanImagem(imageRenavanBitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
			SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// call LoginHmac
		LoginHmac.signup(this, form, this); // sends callback
	}

	private boolean isEmailValid(String email)
	{
		return email.contains("@") && email.contains(".");
	}

	private boolean isShortPassword(String password)
	{
		// Fewer than 4 characters counts as short: "abc" is short and "abcd" is not.
		return password.length() < 4;
	}

	private boolean isPasswordValid(String password)
	{
		// Allows only unaccented ASCII letters and digits, so "abcd1" passes and "abçd" fails.
		return !isShortPassword(password) && password.matches("[A-Za-z0-9]+");
	}

	private boolean isBasicTextInputValid(String text)
	{
		// Trims the text, then accepts letters, digits, whitespace and the Latin-1 range U+00C0 to
		// U+00FF. For example, "João Silva" passes, while "O'Neil" and "" fail.
		return text.trim().matches("[A-Za-z\\u00C0-\\u00ff0-9\\s]+");
	}

	/**
	 * Shows the progress UI and hides the signup form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// Visibility is set immediately and again when the alpha fade ends. Without the end
			// listener, a faded-out view could stay visible at zero alpha.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void callbackLoginHmac(UserProfile user)
	{
		// On success, the progress indicator stops and the form returns. A dialog that cannot be
		// dismissed then waits for OK, which finishes the activity with RESULT_OK and the extra
		// "login" set to true.
		Log.d("SIGNUP HMAC - profile", user.getUsuario().getEmail());
		showProgress(false);
		mTermosDeUsoView.setVisibility(View.GONE);
		mFormView.setVisibility(View.VISIBLE);

		// alert user that the signup must wait for approval
		AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("Seu cadastro foi efetuado com sucesso! \n" + "Aguarde a aprovação da equipe Rotaxi.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent it = new Intent();
				it.putExtra("login", true);
				setResult(RESULT_OK, it);
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		// Both settings make OK the only way to leave the dialog, so the result is always set
		// before finish.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void callbackErrorLoginHmac(int error_code, String error_msg)
	{
		// log the error
		Log.e("LOGIN HMAC - ERROR", "cod: "+error_code+"; msg: "+error_msg);

		// stop spinning the spinner
		showProgress(false);

		// Code 400 shows the server's message as is. Any other code shows a generic
		// communication-error text.
		if (error_code == 400)
		{
			// show the error message
			AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(error_msg);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			// generic error
			AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage("Houve um erro na comunicação com o servidor. Tente novamente mais tarde!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onBackPressed()
	{
		// While the terms panel is shown, back returns to the form instead of closing the
		// activity.
		if (mTermosDeUsoView.getVisibility() == View.VISIBLE)
		{
			mTermosDeUsoView.setVisibility(View.GONE);
			mFormView.setVisibility(View.VISIBLE);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Has three outcomes: rationale dialog then request, direct request, or immediate launch when
	 * permission is already granted. The action code doubles as the permission request code, so
	 * onRequestPermissionsResult can resume the same camera or gallery launch.
	 */
	protected void checkOrRequestReadExternalStoragePermission(final int action_request)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				// The request is displayed after denial
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.permission_read_external_storage));
				builder.setPositiveButton(getString(R.string.dialog_positive_button_default_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// mSelfActivity is needed here because, inside the anonymous listener,
						// this refers to the listener rather than the activity.
						ActivityCompat.requestPermissions(mSelfActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, action_request);
					}
				});

				builder.setNegativeButton(getString(R.string.dialog_negative_button_default_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Declining the rationale only shows a snackbar, and only if the root
						// layout is found. No request is made.
						View rootView = findViewById(R.id.root_layout_activity);
						if (rootView != null)
						{
							SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView, getString(R.string.permission_read_external_storage_error)).show();
						}
					}
				});
				builder.show();
			}
			else
			{
				// The request is displayed automatically
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, action_request);
			}
		}
		else
		{
			Log.d("READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED");
			// proceed to call intents

			if (action_request == UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL
					|| action_request == UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN
					|| action_request == UsuarioActivity.ALBUM_REQUEST_FOTO_CNH
					|| action_request == UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA)
			{

				callGalleryActivity(action_request);
			}
			else if (action_request == UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL
					|| action_request == UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN
					|| action_request == UsuarioActivity.CAMERA_REQUEST_FOTO_CNH
					|| action_request == UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA)
			{
				callCameraActivity(action_request);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// When permission is granted, the same album or camera action is relaunched. When it is
		// denied, a snackbar appears if the root layout exists.
		if (requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_CNH
				|| requestCode == UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA)
		{
			// If request is cancelled, the result arrays are empty.
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.d("READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED");

				switch (requestCode)
				{
					case UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL:
						callGalleryActivity(UsuarioActivity.ALBUM_REQUEST_FOTO_PERFIL);
						break;

					case UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN:
						callGalleryActivity(UsuarioActivity.ALBUM_REQUEST_FOTO_RENAVAN);
						break;

					case UsuarioActivity.ALBUM_REQUEST_FOTO_CNH:
						callGalleryActivity(UsuarioActivity.ALBUM_REQUEST_FOTO_CNH);
						break;

					case UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA:
						callGalleryActivity(UsuarioActivity.ALBUM_REQUEST_FOTO_ALVARA);
						break;

					default:
						break;
				}
			}
			else
			{
				// permission denied
				Log.e("READ_EXTERNAL_STORAGE", "PERMISSION_DENIED");
				View rootView = findViewById(R.id.root_layout_activity);
				if (rootView != null)
				{
					SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView, getString(R.string.permission_read_external_storage_error)).show();
				}
			}
			// Codes outside both sets fall through without any action.
			return;
		}
		else if (requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_CNH
				|| requestCode == UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA)
		{
			// If request is cancelled, the result arrays are empty.
			if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.d("READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED");

				switch (requestCode)
				{
					case UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL:
						callCameraActivity(UsuarioActivity.CAMERA_REQUEST_FOTO_PERFIL);
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN:
						callCameraActivity(UsuarioActivity.CAMERA_REQUEST_FOTO_RENAVAN);
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_CNH:
						callCameraActivity(UsuarioActivity.CAMERA_REQUEST_FOTO_CNH);
						break;

					case UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA:
						callCameraActivity(UsuarioActivity.CAMERA_REQUEST_FOTO_ALVARA);
						break;

					default:
						break;
				}
			}
			else
			{
				// permission denied
				Log.e("READ_EXTERNAL_STORAGE", "PERMISSION_DENIED");
				View rootView = findViewById(R.id.root_layout_activity);
				if (rootView != null)
				{
					SnackbarCreator.createErrorSnackbar(mSelfActivity, rootView, getString(R.string.permission_read_external_storage_error)).show();
				}
			}
			return;
		}
	}
}
