/*
 * Helpers for throwables in a Swing application: walking and searching cause chains, unwrapping
 * reflective and wrapper exceptions, turning throwables into text, and showing errors in dialogs.
 * Reporting goes from a caller or the uncaught-exception handler through reportException, which
 * builds an HTML label with createFixedWidthHtmlMessage and setPreferredSize and shows it as a
 * modal error dialog on the event dispatch thread. All members are static and share only the class
 * logger.
 */
package com.nortetix.shared;

import com.nortetix.core.WrapperException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jetbrains.annotations.Nullable;

public final class ExceptionUtils
{
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    private ExceptionUtils()
    {

    }

    /**
     * Follows getCause until a throwable has no cause and returns it; a throwable without a cause
     * is returned itself.
     */
    public static Throwable getRootCause(Throwable source) {
        while (source.getCause() != null) {
            source = source.getCause();
        }
        return source;
    }



    /**
     * Logs every uncaught throwable except ThreadDeath at SEVERE, then shows a dialog only when a
     * display and a root frame exist. Off the event dispatch thread the dialog is queued with
     * invokeLater, so the failing thread returns at once instead of blocking as reportException
     * would.
     */
    public final static Thread.UncaughtExceptionHandler defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, final Throwable t) {
            if (t instanceof ThreadDeath) {
                return;
            }
            final String msg = "Uncaught exception: " + t.toString();
            log.log(Level.SEVERE, msg, t);
            if (!GraphicsEnvironment.isHeadless() && JOptionPane.getRootFrame() != null) {
                if (EventQueue.isDispatchThread()) {
                    reportException(JOptionPane.getRootFrame(), msg, null, t);
                } else {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            reportException(JOptionPane.getRootFrame(), msg, null, t);
                        }
                    });
                }
            }
        }
    };

    public static void reportException(final Component c, final String message, final Throwable throwable) {
        reportException(c, message, null, throwable);
    }

    /**
     * Shows an error dialog with the given message, or a message derived from the throwable if none is given.
     */
    public static void reportException(final Component c, String message, @Nullable final String title, final Throwable throwable) {
        // Without a message, runtime exceptions and errors use toString, which includes the class
        // name, while checked ones use their localized message; if that is null too, toString is
        // used on the next line.
        if (message == null) {
            if (throwable instanceof RuntimeException || throwable instanceof Error) {
                message = throwable.toString();
            } else {
                message = throwable.getLocalizedMessage();
            }
        }
        final String messageFinal = message != null ? message : throwable.toString();
        Runnable doRun = () -> {
            final JComponent panel = createFixedWidthHtmlMessage(messageFinal, 750);
            JOptionPane.showMessageDialog(c, panel, title, JOptionPane.ERROR_MESSAGE);
        };
        // showMessageDialog is modal, so from another thread invokeAndWait blocks the caller until
        // the dialog closes; interruption or a failure in the dialog code surfaces as a
        // RuntimeException.
        if (SwingUtilities.isEventDispatchThread()) {
            doRun.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(doRun);
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Makes the message HTML for a JLabel and wraps it at maxWidth. Text already starting with
     * <html, in any case, is kept as markup; other text gets <, > and / escaped and newlines
     * turned into <br>.
     */
    public static JComponent createFixedWidthHtmlMessage(String message, int maxWidth) {
        String messageLc = message.toLowerCase();
        if (messageLc.startsWith("<html")) {
            //Make sure we have </html> at the end
            if (!messageLc.endsWith("</html>")) {
                message += "</html>";
                messageLc += "</html>";
            }
            //Escape a nested HTML section inside the message if any
            final int nestedMarker = messageLc.indexOf("<html", 6);
            if (nestedMarker != -1) {
                //Find the end of the nested HTML section
                int nestedEndHtml = messageLc.lastIndexOf("</html", messageLc.length() - 8);
                if (nestedEndHtml >= 0) {
                    int nestedEnd = nestedEndHtml + 7;
                    String stringToEscape = message.substring(nestedMarker, nestedEnd);

                    //Escape it using XML utils
                    String escapedHtml = StringUtils.escapeXMLString(stringToEscape);
                    message = message.substring(0, nestedMarker) + escapedHtml + message.substring(nestedEnd);
                    // Newlines become line breaks only when a nested section was escaped; other
                    // HTML input keeps its newlines.
                    message = message.replace("\n", "<br>");
                }
            }
        } else {
            message = "<html>" + message.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>").replace("/", "&#47;")
                    + "</html>";
        }

        JLabel label = new JLabel(message);
        setPreferredSize(label, maxWidth);
        return label;
    }

    public static void setPreferredSize(JLabel label, int maxWidth) {
        setPreferredSize(label, label.getText(), maxWidth);
    }

    /**
     * Changes only components whose preferred width reaches maxWidth. An HTML view given maxWidth
     * wraps the text, and its wrapped height plus the insets becomes the preferred height, with
     * maxWidth plus insets as the width.
     */
    public static void setPreferredSize(JComponent component, String text, int maxWidth)
    {
        if (component.getPreferredSize().width >= maxWidth)
        {
            View view = BasicHTML.createHTMLView(component, text);
            view.setSize(maxWidth, view.getPreferredSpan(View.Y_AXIS));
            float preferredSpan = view.getPreferredSpan(View.Y_AXIS);
            Insets insets = component.getInsets();
            int horizontalInset = insets.left + insets.right;
            int verticalInset = insets.top + insets.bottom;
            component.setPreferredSize(new Dimension(maxWidth + horizontalInset, (int) preferredSpan + verticalInset));
        }
    }

    /**
     * Logs before showing the dialog, so the entry exists while the dialog blocks the caller.
     */
    public static void reportAndLogException(Level level, @Nullable Component c, String msg, @Nullable String title, Throwable t) {
        log.log(level, msg, t);
        reportException(c, msg, title, t);
    }

    public static void reportAndLogException(Level level, @Nullable Component c, String msg, Throwable t) {
        reportAndLogException(level, c, msg, null, t);
    }

    /**
     * Outermost first; a null argument gives an empty stream.
     */
    public static Stream<Throwable> streamChain(Throwable e) {
        Stream.Builder<Throwable> builder = Stream.builder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            builder.add(t);
        }
        return builder.build();
    }

    @Nullable
    public static <E extends Throwable> E findInChain(Throwable error, Class<E> exceptionClassToFind) {
        // Returns the outermost throwable that is an instance of the class or a subclass, or null.
        return (E)streamChain(error).filter(throwable -> exceptionClassToFind.isAssignableFrom(throwable.getClass())).findFirst().orElse(null);
    }

    /**
     * Strips InvocationTargetException and WrapperException layers recursively; an Error is
     * rethrown, and any other non-Exception, including a null cause left after unwrapping, ends in
     * IllegalArgumentException.
     */
    public static Exception unwrapException(Throwable e) {
        if (e instanceof InvocationTargetException) {
            return unwrapException(e.getCause());
        } else if (e instanceof WrapperException) {
            return unwrapException(e.getCause());
        } else if (e instanceof Error) {
            throw (Error)e;
        } else if (e instanceof Exception) {
            return (Exception)e;
        } else {
            throw new IllegalArgumentException("Cannot unwrap " + e, e);
        }
    }

    //Just make checked exceptions disappear
    public static <T> T noException(Callable<T> function) {
        // Unchecked exceptions are wrapped too, so callers cannot catch their specific type
        // directly.
        try {
            return function.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the cause chain of the given throwable, starting with the throwable itself, and returns the first
     * one that is of the given type.
     *
     * @param t
     * @param throwableType Class to see if exists in the cause hierarchy of throwable
     * @return Throwable or null specific exception within the cause hierarchy
     */
    public static <S extends Throwable> S getSpecificCause(Throwable t, Class<S> throwableType) {
        Throwable result = t;
        while (result != null && !throwableType.isAssignableFrom(result.getClass())) {
            result = result.getCause();
        }
        return (S) result;
    }

    public static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        // Closing the PrintWriter flushes it into the StringWriter before the text is read.
        try (PrintWriter s = new PrintWriter(out)) {
            e.printStackTrace(s);
        }
        return out.toString();
    }

    public static Serializable exceptionToMessage(Throwable throwable, boolean localized) {
        // Runtime exceptions and empty messages use toString, which carries the class name.
        if (throwable instanceof RuntimeException || StringUtils.isEmpty(throwable.getMessage())) {
            return throwable.toString();
        } else {
            return localized ? throwable.getLocalizedMessage() : throwable.getMessage();
        }
    }

}
