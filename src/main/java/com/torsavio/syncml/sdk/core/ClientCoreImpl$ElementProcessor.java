package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the visitor used for processing response elements returned by the
 * server.
 */
class ClientCoreImpl$ElementProcessor implements Visitor {
    /**
     * Visits each element of the response and writes statuses into the outbound document; how a
     * status is handled depends on the core's current state.
     */
    final ClientCoreImpl owner;

    ClientCoreImpl$ElementProcessor(ClientCoreImpl impl) {
        super();
        owner = impl;
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus)
     */
    @Override
    public final void visit(SyncMLStatus element) {
        // An unexpected state throws, so every state that calls processElements must have a case
        // here.
        switch(owner.state){
            case ClientCoreImpl.STATE_MGTINIT:
				/*
				  status for an alert sent during management initialization
				 */
                if ("Alert".equals(element.getCommand())) {
                    owner.session.handleAlert(element);
                }

                break;

            case ClientCoreImpl.STATE_COMMAND_PROCESS:
            case ClientCoreImpl.STATE_LAST_RESPONSE:
            case ClientCoreImpl.STATE_MAP_LOOP:
				/*
				  This is a server response to our map command. Adjust our map cache
				  by consuming all the map entries that have been successfully sent
				  for processing by the server.
				 */
                if (isMapStatus(element)) {
                    owner.handleMapStatus(element);
                }

                break;

            case ClientCoreImpl.STATE_STATUS_LOOP:
				/*
				  We don't need to process statuses for commands we didn't generate.
				 */
                break;

            case ClientCoreImpl.STATE_SYNCRESP:
                /*
				  We get this for the Sync command sent.  Remember the active
				  database.
				 */
                if (element.getCommand().equals("Sync")) {
                    owner.session.setActiveDatabase(element.getSourceRef());
                } else if (element.getCommand().equals("Add") || element.getCommand().equals("Replace") || element.getCommand().equals("Delete") || element.getCommand().equals("Move")) {
					/*
					  status for a modification command: hand it to the active
					  database unless batch mode is on
					 */
                    if (!owner.settings.isBatchMode()) {
                        // In batch mode statuses are not applied to individual items.
                        owner.session.getActiveDatabase().applyStatus(element);
                    }
                } else if (isMapStatus(element)) {
					/*
					  This is a server response to our map command.
					 */
                    owner.handleMapStatus(element);
                }

                break;

            default:
                throw new IllegalStateException("unknown core state");
        }
    }


    private static boolean isMapStatus(SyncMLStatus status){
        return status.getCommand().equals("Map");
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert)
     */
    @Override
    public final void visit(SyncMLAlert element) {
        if (!element.isNoResponse()) {
            SyncMLStatusAlert result = new SyncMLStatusAlert();
            result.setCommandId(owner.session.nextCommandId());
            // The Alert status always reports 200 and echoes the alert's item data.
            result.setMsgRef(owner.responseDocument.getHeader().getMessageId());
            result.setCmdRef(element.getCommandId());
            result.setCommand(element.getCommandName());
            result.setTargetRef(element.getTarget());
            result.setSourceRef(element.getSource());
            result.setData(Integer.toString(200));
            result.setAlertData(element.getNextAnchor());

            owner.outDocument.getBody().addChild((SyncMLCommand)result);
        }
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet)
     */
    @Override
    public final void visit(SyncMLGet get) {
		/*
		  answer the request with a status and the device information
		 */
        SyncMLStatus result = buildStatus(get, 200);

        owner.outDocument.getBody().addChild((SyncMLCommand)result);

        owner.outDocument.getBody().addChild(owner.buildResult(get));
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult)
     */
    @Override
    public final void visit(SyncMLResult element) {
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap)
     */
    @Override
    public final void visit(SyncMLMap element) {
    }

    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync)
     */
    @Override
    public final void visit(SyncMLSync element) throws OperationCancelledException, IOException {
        boolean cancelled = false;

        // Sync commands are only processed in STATE_COMMAND_PROCESS, or at any state when a
        // reference is set.
        if (owner.state == ClientCoreImpl.STATE_COMMAND_PROCESS || owner.settings.getReference() != null) {

            if (!element.isNoResponse()) {
				/*
				  send a default ok for the sync element,
				 */
                SyncMLStatus result = buildStatus(element, 200);

                owner.outDocument.getBody().addChild((SyncMLCommand) result);
            }

            owner.session.setActiveDatabase(element.getTarget());
            owner.result.setSubcode(element.getReferenceId());

			/*
			  new iteration of sync commands, so clear all the local mapping
			 */
            owner.session.getActiveDatabase().clearIdMapping();

            if (owner.progressListener != null) {
                try {
                    owner.progressListener.onItemProgress(owner.session.getActiveDatabase().getSourceUri(),
                            element.getNumberOfChanges(), element.getItemStats().getAdded(), element.getItemStats().getReplaced(), element.getItemStats().getDeleted(), element.getItemStats().getMoved());
                } catch (OperationCancelledException oce) {
                    if (!owner.settings.isDelayedMapping()) {
                        throw oce;
                    }
                    cancelled = true;
                }
            }

			/*
			  now process the individual commands in the sync element
             */
            Enumeration list = element.getChildren().elements();
            while (list.hasMoreElements()) {

				/*
				We are coming to a new update word . Lets set the more Items to false so that we can collect all the items again.
			    */
                owner.moreItems = false;


                SyncMLModificationCommand element_cmd = (SyncMLModificationCommand) list.nextElement();
                // Adds, replaces and deletes are only queued here; they are applied in bulk after
                // the loop.
                try {
                    ((VisitableElement) element_cmd).accept(this);
                } catch (OperationCancelledException oce) {
                    if (!owner.settings.isDelayedMapping()) {
                        throw oce;
                    } else {
                        // Under delayed mapping, a cancel still visits the remaining commands,
                        // skips the batches and rethrows.
                        cancelled = true;
                    }
                }
            }
			/*
			Batch process Add, Replace & Delete
			 */

			if(!cancelled && pendingAdds !=null){

                ClientCoreImpl.logMessage("Firing Batch Insert with "+pendingAdds.size());
                long fireTime = System.currentTimeMillis();
                processAdds(pendingAdds);

                ClientCoreImpl.logMessage(pendingAdds.size() +" Add batch commit takes: "+ (System.currentTimeMillis()-fireTime) +" ms ");
                pendingAdds.clear();
            }

			if(!cancelled && pendingReplaces !=null ){
                ClientCoreImpl.logMessage("Firing Batch Replace with "+pendingReplaces.size());
                long fireTime = System.currentTimeMillis();
                processReplaces(pendingReplaces);

                ClientCoreImpl.logMessage(pendingReplaces.size() +" Replace Batch commit takes: "+ (System.currentTimeMillis()-fireTime) +" ms ");
                pendingReplaces.clear();
            }

            if(!cancelled && pendingDeletes !=null){
                ClientCoreImpl.logMessage("Firing Batch delete with "+pendingDeletes.size());
                long fireTime = System.currentTimeMillis();
                processDeletes(pendingDeletes);

                ClientCoreImpl.logMessage(pendingDeletes.size() +" Delete Batch commit takes: "+ (System.currentTimeMillis()-fireTime) +" ms ");
                pendingDeletes.clear();
            }

            if (cancelled ) {
                throw new OperationCancelledException();
            }
        }
    }

    /**
     * Returns true when item holds a complete value, joining the buffered chunks into it. Returns
     * false while more chunks are expected, or when the joined length differs from the size given
     * in the first chunk.
     */
    private boolean accumulateChunk(SyncMLItem item) throws IOException {
        boolean result = true;

		/*
		  when we accumulate a chunk, we don't write the item into the
		  databases until we have received all the parts for that item
		 */

        if (item.isMoreData()) {
            if (owner.chunkBuffer == null) {
                owner.chunkBuffer = new ByteArrayOutputStream();

                owner.chunkExpectedSize = item.getSize();
            } else if (owner.chunkBuffer.size() == 0) {
                owner.chunkExpectedSize = item.getSize();
            }

            owner.chunkBuffer.write(item.getData());
            result = false;
        } else if (owner.chunkBuffer != null && owner.chunkBuffer.size() > 0) {
			/*
			  is this the last segment of the chunk data from the server
             */
            owner.chunkBuffer.write(item.getData());

            // A length mismatch drops the data, because the buffer is reset below in either case.
            if (owner.chunkBuffer.size() != owner.chunkExpectedSize) {
                result = false;
            } else {
                item.setData(owner.chunkBuffer.toByteArray());
            }

			/*
			  clear out the stream for the next item
			 */
            owner.chunkBuffer.reset();
            owner.chunkBuffer.close();
            owner.chunkExpectedSize = 0;
        }

        return result;
    }

	/**
	 * These are the vectors to hold the list of commands for Adds, Replaces & Deletes
	 */
	private Vector<SyncMLReplace> pendingReplaces;

	/**
	 * Defer content processing until command end is reached.
	 * We use this to batch process contents through a special API
	 */

	@Override
	public final void visit(SyncMLReplace element) {
		if (pendingReplaces == null) {
			pendingReplaces = new Vector<SyncMLReplace>();
		}
		pendingReplaces.add(element);
	}

	private void processReplaces(Vector<SyncMLReplace> replacesArray) throws OperationCancelledException, IOException {
		Vector itemsVector =  new Vector();
		Vector<SyncMLReplace> itemOwners = new Vector<SyncMLReplace>();
		for(SyncMLReplace replace:replacesArray){

            Enumeration list = replace.getItems().elements();
            while (list.hasMoreElements()) {
                SyncMLItem cmdItem= (SyncMLItem) list.nextElement();
                if (!accumulateChunk(cmdItem)) {
					/*
                    the item is not complete yet: report the chunk as accepted,
                    or as failed when no chunk is pending
					 */
                    if (!replace.isNoResponse()) {
                        // 213 means the chunk was buffered; 424 is used when no chunk is pending.
                        SyncMLStatus result = buildStatus(cmdItem,
                                (owner.chunkBuffer != null && owner.chunkBuffer.size() > 0) ? 213 : 424);

                        owner.outDocument.getBody().addChild((SyncMLCommand) result);
                    }

                    continue;
                }

                itemsVector.add(cmdItem);
                itemOwners.add(replace);
            }
        }

		// The results are matched to items by index, so session.processReplaces must return one
		// result per item, in order.
		Vector status = owner.session.processReplaces(itemsVector);
		int index = 0;
        int count = itemsVector.size();
		while(index < count){
			SyncMLItem cmdItem = (SyncMLItem)itemsVector.get(index);
			ModificationResult moditificationResult=  (ModificationResult)status.get(index);
			SyncMLReplace	replace =itemOwners.get(index);
			/*
			  we update the sync progress with the name of the item changed in the PIM
			  that way the client can show it in the progress view.
			 */
            if (moditificationResult.isSuccess() && owner.progressListener != null) {
                owner.progressListener.onSyncEvent(owner.session.getActiveDatabase().getSourceUri(),
                        (cmdItem.getSource() != null) ? cmdItem.getSource() : cmdItem.getTarget(), 2);
            }

			/*
			  not a provisional status, so process it
			 */
            if (!replace.isNoResponse())	{
                owner.pendingStatuses.addElement(buildStatus(cmdItem, moditificationResult.getStatus()));
            }

			/*
			  the item id changed, so record a new mapping
			 */
            if (moditificationResult.getItemId() != null && !moditificationResult.getItemId().equals(cmdItem.getTarget())) {
                cmdItem.setSource(cmdItem.getTarget());
                recordMapping(cmdItem, moditificationResult);
            }
			index++;
		}
	}

	/**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove)
     */
    @Override
    public final void visit(SyncMLMove element) {

        Enumeration list = element.getItems().elements();
        while (list.hasMoreElements()) {
            SyncMLItem cmdItem= (SyncMLItem)(list.nextElement());

			/*
              moves are not processed, each item gets status 510
             */

            ModificationResult status = new ModificationResult();
            // Moves are always answered with 510 and never applied.
            status.setStatus(510);

            if (!element.isNoResponse()) {
                owner.pendingStatuses.addElement(buildStatus(cmdItem, status.getStatus()));
            }
        }
    }

	private Vector<SyncMLDelete> pendingDeletes;
    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete)
     */
    @Override
    public final void visit(SyncMLDelete element) {
		if(pendingDeletes == null){
			pendingDeletes = new Vector<SyncMLDelete>();
		}
		pendingDeletes.add(element);

	}

	private Vector<SyncMLAdd> pendingAdds;
    /**
     * @see com.torsavio.syncml.sdk.syncmlcodecs.Visitor#visit(com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd)
     */
    @Override
    public final void visit(SyncMLAdd element) {
		if(pendingAdds == null){
			pendingAdds = new Vector<SyncMLAdd>();
		}
		pendingAdds.add(element);
	}

	private void processAdds(Vector<SyncMLAdd> addsArray ) throws OperationCancelledException, IOException {
		Vector itemsVector =  new Vector();
		Vector<SyncMLAdd> itemOwners = new Vector<SyncMLAdd>();
		for(SyncMLAdd add:addsArray){

            Enumeration list = add.getItems().elements();
            while (list.hasMoreElements()) {
                SyncMLItem cmdItem = (SyncMLItem)list.nextElement();
                if (!accumulateChunk(cmdItem)) {
					/*
                     the item is not complete yet: report the chunk as accepted,
                     or as failed when no chunk is pending
                     */
                    if (!add.isNoResponse()) {
                        SyncMLStatus result = buildStatus(cmdItem,
                                (owner.chunkBuffer != null && owner.chunkBuffer.size() > 0) ? 213 : 424);

                        owner.outDocument.getBody().addChild((SyncMLCommand) result);
                    }
                } else {
                    itemsVector.add(cmdItem);
                    itemOwners.add(add);
                }
            }
        }

        /*
		  process the items
		 */
		Vector status = owner.session.processAdds(itemsVector);
		int index = 0;
        int count = itemsVector.size();
		while(index < count){
			SyncMLItem cmdItem = (SyncMLItem)itemsVector.get(index);
			ModificationResult moditificationResult=  (ModificationResult)status.get(index);
			SyncMLAdd add = itemOwners.get(index);
			/*
              we update the sync progress with the name of the item created in the PIM
			  that way the client can show it in the progress view.
			 */
            if (moditificationResult.isSuccess() && owner.progressListener != null) {
                owner.progressListener.onSyncEvent(owner.session.getActiveDatabase().getSourceUri(),
                        (cmdItem.getSource() != null) ? cmdItem.getSource() : cmdItem.getTarget(), 1);
            }

			/*
			  not a provisional status, so process it
			 */
            if (!add.isNoResponse()) {
                owner.pendingStatuses.addElement(buildStatus(cmdItem, moditificationResult.getStatus()));
            }

			/*
			  record the mapping of the new item
			 */
            recordMapping(cmdItem, moditificationResult);
			index++;
		}
	}

	private void processDeletes(Vector<SyncMLDelete> deletes) throws OperationCancelledException, IOException {
		Vector itemsVector =  new Vector();
		Vector<SyncMLDelete> itemOwners = new Vector<SyncMLDelete>();
		int index = 0;
        int count = deletes.size();
		while(index < count){
			// This reads the field pendingDeletes rather than the deletes parameter; the only
			// caller passes that same vector.
			SyncMLDelete delete = pendingDeletes.get(index);
            Enumeration list = delete.getItems().elements();
            while (list.hasMoreElements()) {

                SyncMLItem cmdItem = (SyncMLItem) list.nextElement();
                if (!accumulateChunk(cmdItem)) {
					/*
                      the item is not complete yet: report the chunk as accepted,
                      or as failed when no chunk is pending
                      */
                    if (!delete.isNoResponse()) {
                        SyncMLStatus result = buildStatus(cmdItem,
                                (owner.chunkBuffer != null && owner.chunkBuffer.size() > 0) ? 213 : 424);

                        owner.outDocument.getBody().addChild((SyncMLCommand) result);
                    }
                } else {
                    itemsVector.add(cmdItem);
                    itemOwners.add(delete);
                }
            }

			index++;
		}

		/*
		  process the items
		 */
		Vector status = owner.session.processDeletes(itemsVector);
		index = 0;
        count = itemsVector.size();
		while(index < count){
			SyncMLItem cmdItem = (SyncMLItem)itemsVector.get(index);
			ModificationResult moditificationResult=  (ModificationResult)status.get(index);
			SyncMLDelete delete = itemOwners.get(index);
			/*
              we update the sync progress with the name of the item deleted in the PIM
			  that way the client can show it in the progress view.
			 */
            if (moditificationResult.isSuccess() && owner.progressListener != null) {
                owner.progressListener.onSyncEvent(owner.session.getActiveDatabase().getSourceUri(),
                        (cmdItem.getSource() != null) ? cmdItem.getSource() : cmdItem.getTarget(), 4);
            }

			/*
			  not a provisional status, so process it
			 */
            if (!delete.isNoResponse()) {
                owner.pendingStatuses.addElement(buildStatus(cmdItem, moditificationResult.getStatus()));
            }
			index++;
		}
	}

	/**
	 * Adds a server-to-local id pair to the active database's map in the cache, only when the
	 * change succeeded; with delayed mapping the cache is also stored in the session.
	 */
	private void recordMapping(SyncMLItem cmdItem, ModificationResult moditificationResult) {
        if (moditificationResult.isSuccess()) {
            if (owner.databaseMaps == null) {
                owner.databaseMaps = new Hashtable<String, SyncMLMap>();
            }

            SyncMLMap map = owner.databaseMaps.get(owner.session.getActiveDatabase().getSourceUri());
            if (map == null) {
                map = new SyncMLMap();
                map.setSource(owner.session.getActiveDatabase().getSourceUri());
                map.setTarget(owner.session.getActiveDatabase().getTargetUri());
                owner.databaseMaps.put(owner.session.getActiveDatabase().getSourceUri(), map);
            }

            SyncMLMapItem mapItem = new SyncMLMapItem();
            mapItem.setSource(moditificationResult.getItemId());
            mapItem.setTarget(cmdItem.getSource());
            map.addItem(mapItem);

            if (owner.settings.isDelayedMapping()) {
                owner.session.setDelayedMaps(owner.databaseMaps);
            }
        }
    }

	/**
	 * Process all elements sent back by the server.
	 */
	public final void processElements() throws OperationCancelledException,
			SynchronizationException {
		/*
		  always acknowledge the header of the response
		*/
		SyncMLStatus statusCmd = buildStatus(owner.responseDocument.getHeader(), 200);
		// Command reference 0 points the status at the header.
		statusCmd.setCmdRef(0);
		owner.outDocument.getBody().addChild((SyncMLCommand) statusCmd);

		Enumeration elements = owner.responseDocument.getBody().getChildren().elements();
		while (elements.hasMoreElements()) {
			VisitableElement ele = (VisitableElement) elements.nextElement();
			try {
				ele.accept(this);
			} catch (IOException e) {
				throw new SynchronizationException(
						"failed to process sync element", e);
			}
		}
	}

	private SyncMLStatus buildStatus(SyncMLCommand element, int sc) {
		SyncMLStatus result = new SyncMLStatus();
		result.setCommandId(owner.session.nextCommandId());
		result.setMsgRef(owner.responseDocument.getHeader().getMessageId());
		result.setCmdRef(element.getCommandId());
		result.setCommand(element.getCommandName());
		result.setTargetRef(element.getTarget());
		result.setSourceRef(element.getSource());
		result.setData(Integer.toString(sc));

		return result;
	}
}
