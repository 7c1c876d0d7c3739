package zaldetra.app.commons;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model over the list that delegate() returns on every access, so it follows whatever list
 * is current without copying it. Changes made here fire intervalAdded, intervalRemoved and
 * contentsChanged to the listeners.
 */
public abstract class BaseListModel<E> extends AbstractListModel<E> {

    protected abstract List<E> delegate();

    @Override
    public int getSize() {
        return delegate().size();
    }

    @Override
    public E getElementAt(int index) {
        return delegate().get(index);
    }

    public int size() {
        return getSize();
    }

    public E get(int index) {
        return delegate().get(index);
    }

    public boolean isEmpty() {
        return delegate().isEmpty();
    }

    public void add(E element) {
        List<E> list = delegate();
        list.add(element);
        fireIntervalAdded(this, list.size() - 1, list.size() - 1);
    }

    public void remove(int index) {
        delegate().remove(index);
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Fires nothing when the element is not in the list.
     */
    public void removeElement(E element) {
        int index = delegate().indexOf(element);
        if (index >= 0) {
            remove(index);
        }
    }

    public void fireContentsChanged() {
        fireContentsChanged(this, 0, Math.max(getSize() - 1, 0));
    }

    /**
     * Reports a change of one element; the index is -1 when it is not in the list.
     */
    public void fireContentsChanged(E element) {
        int index = delegate().indexOf(element);
        fireContentsChanged(this, index, index);
    }
}
