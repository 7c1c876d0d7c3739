package zaldetra.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public final class SwingUtil {

	private SwingUtil() {
	}

	/** Logs the error and shows its message in an error dialog on the event thread. */
	public static void showError(Component parent, Throwable e) {
		Log.e("[SwingUtil] showError", e);
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		Runnable show = () -> JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
		if (EventQueue.isDispatchThread()) show.run();
		else EventQueue.invokeLater(show);
	}

	/** Restores the frame if it is iconified and brings it to the front. */
	public static void frameFocus(JFrame frame) {
		frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		frame.setVisible(true);
		frame.toFront();
		frame.requestFocus();
	}

	/**
	 * The child of container under the point (container coordinates): the deepest one when deep
	 * is true, otherwise the direct child. Null when the point is outside the container.
	 */
	public static Component findComponentByPoint(Container container, Point p, boolean deep) {
		return deep ? SwingUtilities.getDeepestComponentAt(container, p.x, p.y) : container.getComponentAt(p);
	}

	/** Adds every item of the list to the model. */
	public static <T> void fill(List<? extends T> list, DefaultListModel<T> model) {
		model.addAll(list);
	}

	public static <T> List<T> asList(ListModel<?> model) {
		List<T> list = new ArrayList<>(model.getSize());
		for (int i = 0; i < model.getSize(); i++) {
			@SuppressWarnings("unchecked")
			T item = (T) model.getElementAt(i);
			list.add(item);
		}
		return list;
	}

	/** Enables or disables the component and all the components inside it. */
	public static void setEnabled(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				setEnabled(child, enabled);
			}
		}
	}
}
