/*
 * Builds the app's views in code: dp conversion, rounded backgrounds and centred labels, reused by
 * a dialog styler, an offline retry screen and the PIN entry card. All sizes pass through dp, so
 * layouts scale with screen density, and INK and MAROON keep the screens on one palette.
 */
package in.bravaro.exam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PortalUi {
    /**
     * Colours are ARGB with full alpha.
     */
    static final int INK=0xff241d28;
    static final int MAROON=0xff8b0c3e;

    /**
     * Rounds to the nearest pixel, e.g. 22dp at density 2.75 is 60.5, which gives 61.
     */
    static int dp(Context c,int dp){
        return Math.round(dp*c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in pixels, so callers pass a dp() result.
     */
    static GradientDrawable surface(int color,int radius){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(color);drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * The size is in sp, the TextView default unit.
     */
    static TextView text(Activity a,String value,int sp,int color,boolean bold){
        TextView view=new TextView(a);view.setText(value);view.setTextSize(sp);
        view.setTextColor(color);view.setGravity(Gravity.CENTER);
        if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;
    }

    static View scrolled(Activity a,View content){
        // ScrollView takes a single child, and fill-viewport off keeps the content at its own
        // height.
        ScrollView scroller=new ScrollView(a);scroller.setFillViewport(false);
        scroller.addView(content);return scroller;
    }

    /**
     * Buttons exist only once the dialog is shown; before that getButton returns null and those
     * buttons are skipped.
     */
    static void styleDialog(Activity a,AlertDialog dialog){
        if(dialog.getWindow()!=null){
            dialog.getWindow().setBackgroundDrawable(surface(0xfffaf7f9,dp(a,22)));
            // Width is the screen minus 32dp, capped at 390dp, e.g. 1080px at density 3 gives
            // min(984, 1170) = 984px.
            dialog.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-dp(a,32),
                    dp(a,390)),ViewGroup.LayoutParams.WRAP_CONTENT);
            // FLAG_SECURE keeps the dialog out of screenshots and recent-app previews.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // Resizes the window for the keyboard so the PIN fields stay visible.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        for(int which:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_NEUTRAL}){
            Button button=dialog.getButton(which);if(button==null)continue;
            button.setAllCaps(false);button.setTextSize(13);button.setTextColor(MAROON);button.setMinHeight(dp(a,44));
            // The positive button is filled maroon with white text; the others keep maroon text on
            // no fill.
            if(which==AlertDialog.BUTTON_POSITIVE){
                button.setTextColor(Color.WHITE);button.setBackground(surface(MAROON,dp(a,10)));
                button.setPadding(dp(a,18),0,dp(a,18),0);
            }
        }
    }

    /**
     * Builds a full-screen centred column with the logo, headings and a retry button; tapping the
     * button only runs the caller's retry.
     */
    static LinearLayout offline(Activity a,int appIcon,Runnable retry){
        LinearLayout retryScreen=new LinearLayout(a);retryScreen.setOrientation(LinearLayout.VERTICAL);
        retryScreen.setGravity(Gravity.CENTER);retryScreen.setPadding(dp(a,28),dp(a,30),dp(a,28),dp(a,30));
        retryScreen.setBackgroundColor(0xfffaf7f9);
        ImageView logo=new ImageView(a);logo.setImageResource(appIcon);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        retryScreen.addView(logo,new LinearLayout.LayoutParams(dp(a,76),dp(a,76)));
        TextView brand=text(a,"NORTHBROOK ACADEMY",14,MAROON,true);
        brand.setPadding(0,dp(a,20),0,dp(a,24));retryScreen.addView(brand);
        retryScreen.addView(text(a,"Connection unavailable",24,INK,true));
        TextView message=text(a,"Check your internet connection and try again.\n"+
                "Your saved work and login details have not been cleared.",14,0xff7b6c7b,false);
        message.setLineSpacing(dp(a,4),1);message.setPadding(0,dp(a,14),0,dp(a,24));
        retryScreen.addView(message);
        Button tryAgain=new Button(a);tryAgain.setText("Try again");tryAgain.setAllCaps(false);
        tryAgain.setTextSize(16);tryAgain.setTextColor(Color.WHITE);
        tryAgain.setBackground(surface(MAROON,dp(a,12)));tryAgain.setOnClickListener(v->retry.run());
        // The button spans the padded width.
        retryScreen.addView(tryAgain,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,48)));
        return retryScreen;
    }

    /**
     * Builds the PIN entry card; the second field is added only when a new PIN is created.
     */
    static LinearLayout pinForm(Activity a,EditText first,EditText second,boolean create,
                                String heading,int appIcon){
        // Both EditTexts are styled even when only the first is added, so second must be non-null,
        // and each input must not already have a parent.
        LinearLayout form=new LinearLayout(a);form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        form.setPadding(dp(a,24),dp(a,26),dp(a,24),dp(a,10));
        form.setBackground(surface(0xfffaf7f9,dp(a,22)));
        ImageView logo=new ImageView(a);logo.setImageResource(appIcon);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        form.addView(logo,new LinearLayout.LayoutParams(dp(a,62),dp(a,62)));
        TextView brand=text(a,heading,13,MAROON,true);
        brand.setPadding(0,dp(a,12),0,dp(a,16));form.addView(brand);
        // Heading and help text switch between PIN creation and unlock.
        form.addView(text(a,create?"Create your app PIN":"Welcome back",25,INK,true));
        TextView copy=text(a,create?"Set a 6-digit PIN to keep your workspace private."
                :"Enter your 6-digit PIN to unlock your workspace.",13,0xff7b6c7b,false);
        copy.setPadding(0,dp(a,10),0,dp(a,20));form.addView(copy);
        for(EditText input:new EditText[]{first,second}){
            input.setSingleLine(true);input.setTextSize(22);input.setTypeface(Typeface.DEFAULT);
            input.setGravity(Gravity.CENTER);input.setTextColor(INK);input.setHintTextColor(0xff8e7b8c);
            input.setPadding(dp(a,12),0,dp(a,12),0);
            GradientDrawable field=surface(Color.WHITE,dp(a,12));
            field.setStroke(dp(a,1),0xffe5cbd9);
            // Turning off long-click and selection removes the copy and paste menu from the PIN
            // fields.
            input.setBackground(field);input.setLongClickable(false);input.setTextIsSelectable(false);
            // The fields and their children are excluded from autofill.
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            // No extract UI keeps a full-screen keyboard editor from showing the PIN; no
            // personalised learning asks the keyboard not to learn it.
            input.setImeOptions(input.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    |EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            // Digits are shown as bullets while getText still returns them.
            input.setTransformationMethod(new PinMask());
            LinearLayout.LayoutParams row=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,54));
            // The 12dp bottom margin spaces the fields; the second field joins the form only in
            // create mode.
            row.bottomMargin=dp(a,12);if(input==first||create)form.addView(input,row);
        }
        // Footer note under the fields.
        TextView note=text(a,"Your app PIN stays on this device.",11,0xff857383,false);
        note.setPadding(0,dp(a,6),0,dp(a,4));form.addView(note);return form;
    }
}
