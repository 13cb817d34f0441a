/*
 * Browse requests are answered from MediaNodeRegistry: either the node itself or its children are
 * put in a DIDL document, which DIDLParser serializes into the result.
 */
package it.welrodex.hiwifi.media;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * The ContentDirectory of this handset's MediaServer: Browse answers from MediaNodeRegistry, a
 * node itself for METADATA, its containers then its items for DIRECT_CHILDREN.
 */
public class MediaServerService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        MediaNode node = MediaNodeRegistry.getNode(objectID);
        // An unknown id is reported to the control point as NO_SUCH_OBJECT rather than as an empty
        // result.
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        DIDLContent didl = new DIDLContent();
        if (browseFlag == BrowseFlag.METADATA) {
            if (node.isItem()) didl.addItem(node.getItem());
            else didl.addContainer(node.getContainer());
        } else if (!node.isItem()) {
            for (Container container : node.getContainer().getContainers()) didl.addContainer(container);
            for (Item item : node.getContainer().getItems()) didl.addItem(item);
        }
        try {
            // Both the returned and the total count are the number of entries added: a folder with
            // 2 subfolders and 3 files gives 5 and 5, and a METADATA browse gives 1.
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
        } catch (Exception ex) {
            // Any serialization failure becomes CANNOT_PROCESS carrying the exception's text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }
    }
}
