package dnw.srvlic.compatible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads licenses written by the version 0 classes: a class descriptor whose serialVersionUID
 * differs from the local class is read with the local class's descriptor.
 */
public class Version0ObjectInputStream extends ObjectInputStream {

	public Version0ObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass streamDesc = super.readClassDescriptor();
		ObjectStreamClass localDesc;
		try {
			// A class missing on this classpath keeps the stream's own descriptor.
			localDesc = ObjectStreamClass.lookup(Class.forName(streamDesc.getName()));
		} catch (ClassNotFoundException e) {
			return streamDesc;
		}
		// Only a differing UID swaps in the local descriptor. Its field list is then used to read
		// the stream's field values, so the two must agree.
		if (localDesc != null && localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID()) {
			return localDesc;
		}
		return streamDesc;
	}
}
