package in.bravaro.exam;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

final class DocumentPrint {
    private PrintJob job;

    void open(Activity activity, WebView web, BooleanSupplier ready) {
        String url = web.getUrl(); String kind = PrintPolicy.kind(url);
        // Returns without action for pages that PrintPolicy gives no kind, or when not ready.
        if (kind.isEmpty() || !ready.getAsBoolean()) return;
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread: the activity may have closed or the page changed since
            // open() was called.
            if (activity.isFinishing() || activity.isDestroyed() || !ready.getAsBoolean() ||
                !url.equals(web.getUrl())) return;
            // Only one active job at a time; a finished, failed or cancelled job allows a new one.
            if (job != null && (job.getInfo().getState() == PrintJobInfo.STATE_CREATED
                || job.isQueued() || job.isStarted() || job.isBlocked())) {
                Toast.makeText(activity, "A document print job is already open.",
                    Toast.LENGTH_SHORT).show(); return;
            }
            try {
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (manager == null) throw new IllegalStateException();
                String name = PrintPolicy.name(web.getTitle(), kind);
                // Certificates print on landscape A4 and everything else on portrait A4, with no
                // margins.
                PrintAttributes.MediaSize size = kind.equals("Certificate")
                    ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                    : PrintAttributes.MediaSize.ISO_A4.asPortrait();
                job = manager.print(name, web.createPrintDocumentAdapter(name),
                    new PrintAttributes.Builder().setMediaSize(size)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
            } catch (Exception ignored) {
                Toast.makeText(activity,
                    "Print could not open. Enable an Android print service and retry.",
                    Toast.LENGTH_LONG).show();
            }
        });
    }
}
