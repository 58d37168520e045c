/*
 * Keeps a tree model of outage episodes and walks JSON episode descriptions through it in one of
 * three phases: building the tree, folding a new episode into it, or scoring a current episode
 * against it. Nested JSON objects become Level nodes named by their keys, an "A" object becomes
 * Attribute leaves, an "M" array lists repeated members whose count is divided by the capacity
 * "C", and an "ID" string is recorded as meta. The recursive frameEpisode and organizeAttributes
 * branch on the phase field, so each entry point sets it before framing. Level objects carry
 * per-call state (status, current pattern, predictions) that forgetCurrentState clears after an
 * update, or after a prediction whose root became active. In prediction, framePredictions and
 * frameProof read that state back into JSON, while intersectTimestamps narrows the past timestamps
 * offered as proof.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.TreeNode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>
 * Outage Predictor : Builds/Updates/Predicts outage based on the observation of multi-variate time-series Episodes.  
 * 
 */
public class OutagePredictor implements Serializable
{
	
	private static final long serialVersionUID = 2L;
	
	private enum Phase {TRAIN,UPDATE,PREDICT};
	/**
	 * Timestamp of the update in progress, passed to updateMeta with each ID recorded during an
	 * update.
	 */
	private long timestamp=0;
	/**
	 * Set by each entry point before framing; it stays null after the model-loading constructor
	 * until updateOutageModel or predictOutage sets it, and frameEpisode dereferences it.
	 */
	private Phase phase=null;
	private TreeNode outageModel=null;
	/**
	 * Past timestamps shared by every matched level in the current prediction; null until
	 * intersectTimestamps sees a non-empty set.
	 */
	private TreeSet<Long> proofTimestamps=null;
	/**
	 * Also overwritten as scratch by frameEpisode for numerical levels; predictOutage replaces it
	 * after framing.
	 */
	private JSONObject prediction=null;
	private JSONObject proof=null;
	
	/**
	 * Builds the tree from scratch: a root Level named OUTAGE_MODEL whose descendants mirror the
	 * nested keys of the JSON.
	 */
	protected OutagePredictor(String episodeDetails) throws MLException {
		if(!Utils.hasValue(episodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ", null);
		this.phase=Phase.TRAIN;
		TreeNode root=new TreeNode(new Level("OUTAGE_MODEL"));
		this.outageModel=this.frameEpisode(episodeDetails, root);
	}

	/**
	 * Wraps an already trained tree; phase is left null, so this instance must go through
	 * updateOutageModel or predictOutage before any framing.
	 */
	protected OutagePredictor(TreeNode trainedOutageModel) throws MLException {
		if(trainedOutageModel ==null)
			throw new MLException(StatusCode.BAD_REQUEST," Model read failed ! ", null);
		this.outageModel=trainedOutageModel;
	}
	
	/**
	 * Folds one more episode into the existing tree, tagging recorded IDs with the given
	 * timestamp, then clears the per-episode state the framing left on the Levels.
	 */
	protected void updateOutageModel(String currentEpisodeDetails,long timestamp) throws MLException {
		if(!Utils.hasValue(currentEpisodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ", null);
		this.timestamp=timestamp;
		this.phase=Phase.UPDATE;
		this.frameEpisode(currentEpisodeDetails, this.outageModel);
		this.forgetCurrentState(this.outageModel);
	}
	
	/**
	 * Scores an episode without growing the tree, since only keys already in the model are
	 * visited. The result holds the framed predictions and, for each surviving proof timestamp, a
	 * proof tree; both are empty when the root was not marked active.
	 */
	protected QueryResult predictOutage(String currentEpisodeDetails) throws MLException {
		if(!Utils.hasValue(currentEpisodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ", null);
		this.phase=Phase.PREDICT;
		// Proof timestamps start unset for each prediction, so intersections from an earlier call
		// do not carry over.
		this.proofTimestamps=null;
		this.frameEpisode(currentEpisodeDetails, this.outageModel);
		this.prediction=new JSONObject();
		this.proof=new JSONObject();
		// Per-call state is cleared only inside this branch, after predictions and proofs have
		// been read from it.
		if(((Level)this.outageModel.getUserObject()).isStatus()) {
			this.prediction=this.framePredictions(this.outageModel, new JSONObject());
			if(proofTimestamps!=null)
				for(Long eachProofTimestamp : this.proofTimestamps)
					this.proof.put(String.valueOf(eachProofTimestamp), this.frameProof(this.outageModel, new JSONObject(), eachProofTimestamp));
			this.forgetCurrentState(this.outageModel);
		}
		return new QueryResult(new JSONObject().put("currentPredictions",this.prediction).put("proofs",this.proof));
	}
	
	protected TreeNode getOutageModel() {return this.outageModel;}
	
	protected void setOutageModel(TreeNode outageModel) {this.outageModel=outageModel;}
	
	/**
	 * Recursive worker for all three phases; parent is the node the JSON describes, and in TRAIN
	 * it is not yet attached to its own parent. A JSON array is framed element by element into the
	 * same node.
	 */
	private TreeNode frameEpisode(String episodeDetails,TreeNode parent) throws MLException {
		double capacity=1.0;
		String meta=null;
		JSONObject jObject=null;
		JSONArray jArray=null;
		Set<String> levelMembers=null;
		Set<String> keySet=null;
		Level currentLevel=null,parentLevel=null;
		// levelMembers lists the names of existing children; a leaf node has none, so it stays
		// null and in UPDATE every key is treated as new.
		if(!this.phase.equals(Phase.TRAIN)) {
			if(parent.getDepth()!=0)
				levelMembers=this.scanLevelMembers(parent);
		}
		try {
			jObject=new JSONObject(episodeDetails);
			// An "A" object marks the attribute level, and the rest of the object is handled
			// there.
			if(jObject.has("A"))
				return this.organizeAttributes(jObject, parent);
			keySet=jObject.keySet();
			switch(this.phase) {
				case TRAIN : 
					TreeNode child=null;
					for(String eachKey : keySet) {
						// The child is framed before it is attached, so inside the recursion it
						// looks like a root with no parent Level.
						child=new TreeNode(new Level(eachKey));
						this.frameEpisode(jObject.getJSONObject(eachKey).toString(), child);
						parent.add(child);
					}
				break;
				case UPDATE :
					currentLevel=(Level)parent.getUserObject();
					if(parent.getLevel()>0)
						parentLevel=(Level)parent.getParentNode().getUserObject();
					// M holds the members of a numerical level; C is the capacity they are
					// measured against.
					if(keySet.contains("M")) {
						currentLevel.markNumericalPrediciton(true);
						if(parentLevel!=null)
							parentLevel.enableMatchCapacities();						
						if(!keySet.contains("C"))
							throw new MLException(StatusCode.BAD_REQUEST,"CAPACITY is to be specified for "+currentLevel.getName(),null);
						capacity=jObject.getDouble("C");
						if(capacity<1)
							throw new MLException(StatusCode.BAD_REQUEST,"Invalid CAPACITY at "+jObject.getString("ID"),null);
						jArray=jObject.getJSONArray("M");
						// Capacity becomes members per unit of C, e.g. 6 members with C=3 gives
						// 2.0; C below 1 was rejected above, so there is no division by zero.
						capacity=jArray.length()/capacity;
						currentLevel.setCurrentCapacity(capacity);
						if(parentLevel!=null)
							parentLevel.updateCapacity(currentLevel.getName(), capacity);
						// The array string fails to parse as an object, so the recursion falls to
						// the array branch and frames each member into this same node.
						this.frameEpisode(jArray.toString(), parent);
					}
					else {
						if(keySet.contains("ID")) {
							if(parentLevel!=null)
								parentLevel.updateMeta(currentLevel.getName(), currentLevel.getCurrentCapacity(), this.timestamp, jObject.getString("ID"));
							else
								currentLevel.accumulateMeta(jObject.getString("ID")); 
							// In org.json keySet is a live view of the object's keys, so removing
							// ID here keeps the loop below from treating it as a child.
							jObject.remove("ID");
						}
						for(String eachKey : keySet) {
							if(levelMembers!=null && levelMembers.contains(eachKey)){
								// A known child counts once in this level's current pattern before
								// its subtree is updated.
								currentLevel.accumulateCurrentPattern(eachKey, 1.0);
								this.frameEpisode(jObject.getJSONObject(eachKey).toString(), this.getChildTree(eachKey,parent));
							}
							else {
								child=new TreeNode(new Level(eachKey));
								this.frameEpisode(jObject.getJSONObject(eachKey).toString(), child);
								parent.add(child);
								Level childLevel=(Level)child.getUserObject();
								// A new child's capacity and meta are copied up only after its
								// subtree is framed, since framing is what sets them.
								currentLevel.updateCapacity(childLevel.getName(), childLevel.getCurrentCapacity());
								if(jObject.getJSONObject(eachKey).has("M"))
									currentLevel.enableMatchCapacities();
								currentLevel.updateMeta(childLevel.getName(), childLevel.getCurrentCapacity(), this.timestamp, childLevel.getCurrentMeta());
							}
						}
					}
					// Runs once per object framed at this node, after its children, whether or not
					// the object carried M.
					currentLevel.updatePatternCollection();
				break;
				case PREDICT : 
					currentLevel=(Level)parent.getUserObject();
					if(parent.getLevel()>0)
						parentLevel=(Level)parent.getParentNode().getUserObject();
					if(keySet.contains("M")) {
						jArray=jObject.getJSONArray("M");
						// Members are scored first; only if any of them produced predictions does
						// this level become active and need C.
						this.frameEpisode(jArray.toString(), parent);
						if(currentLevel.getCurrentPredictions()!=null) {
							currentLevel.markStatus(true);
							if(keySet.contains("C")) {							
								capacity=jObject.getDouble("C");
								if(capacity<1)
									throw new MLException(StatusCode.BAD_REQUEST,"Invalid CAPACITY at "+currentLevel.getName(),null);								
								if(parentLevel!=null) {
									// The parent's pattern gets the ratio of this level's current
									// capacity to C, e.g. 2 over C=4 gives 0.5, and the same ratio
									// picks the matching past timestamps.
									parentLevel.accumulateCurrentPattern(currentLevel.getName(),currentLevel.getCurrentCapacity()/capacity);
									if(parentLevel.isMatchCapacitiesEnabled())
										this.intersectTimestamps(parentLevel.getMatchedTimestamps(currentLevel.getName(), currentLevel.getCurrentCapacity()/capacity));
								}								
							}
							else
								throw new MLException(StatusCode.BAD_REQUEST,"CAPACITY is to be specified for "+currentLevel.getName(),null);
						}
					}
					else {
						if(keySet.contains("ID")) {
							// The ID becomes the key under which a numerical level files this
							// member's predictions.
							meta=jObject.getString("ID");
							jObject.remove("ID");
						}
						TreeNode childNode=null;
						Level childLevel=null;
						for(String eachKey : keySet) {
							// Keys unknown to the model are skipped, so prediction never adds
							// nodes.
							if(levelMembers.contains(eachKey)) {
								childNode=this.getChildTree(eachKey,parent);
								this.frameEpisode(jObject.getJSONObject(eachKey).toString(), childNode);
								childLevel=(Level)childNode.getUserObject();
								// A child joins the pattern only if it became active and is not
								// already there, so repeated array elements count once.
								if(childLevel.isStatus() && !currentLevel.doesPatternHave(eachKey))
									currentLevel.accumulateCurrentPattern(eachKey, 1.0);
							}
						}
						if(currentLevel.getCurrentPattern()!=null) {
							currentLevel.markStatus(true);
							if(parentLevel!=null) {
								parentLevel.markStatus(true);
								if(parentLevel.isMatchCapacitiesEnabled())
									this.intersectTimestamps(parentLevel.getMatchedTimestamps(currentLevel.getName(), 1.0));
							}
							// The numerical flag is turned off around framePredictions so it walks
							// the cloned children instead of returning stored predictions. The
							// result is filed under this member's ID, and the pattern is emptied
							// so the next member of the M array starts fresh.
							if(currentLevel.isNumericalPredictionEnabled()) {
								currentLevel.markNumericalPrediciton(false);
								this.prediction=framePredictions(getSubTree(parent,new TreeNode()),new JSONObject());
								currentLevel.updateCurrentPredictions(meta, this.prediction);
								currentLevel.updateCurrentCapacity();
								currentLevel.markNumericalPrediciton(true);
								currentLevel.cleanCurrentPattern();
							}
						}
					}
				break;
			}
			
			return parent;
		}catch(JSONException notAnObject) {
			// Not a JSON object: treat the details as an array of episodes
			try {
				currentLevel=(Level)parent.getUserObject();
				// Any JSONException raised in the walk above, not only by the parse, also lands
				// here; an object string then fails this array parse and becomes BAD_REQUEST.
				jArray=new JSONArray(episodeDetails);
				for(int arrayIndex=0;arrayIndex < jArray.length();arrayIndex++)
					this.frameEpisode(jArray.get(arrayIndex).toString(),parent);
				return parent;
			}
			catch(JSONException notAnArray) {
				throw new MLException(StatusCode.BAD_REQUEST," episodeDetails not structured properly ! ",notAnArray);
			}
		}
	}
	
	/**
	 * Handles the level whose object holds an "A" map of numeric values keyed by attribute name.
	 */
	private TreeNode organizeAttributes(JSONObject jObject,TreeNode parent) throws MLException {
		if(parent==null)
			throw new MLException(StatusCode.BAD_REQUEST," Episode details not structured properly ! ", null);
		JSONObject attributes=null;
		try {
			attributes=jObject.getJSONObject("A");
		}
		catch(JSONException jsonException) {
			throw new MLException(StatusCode.BAD_REQUEST,parent.getUserObject()+" does not have any attributes ! ",jsonException);
		}
		Level currentLevel=(Level)parent.getUserObject();
		Level parentLevel=null;
		if(parent.getLevel()>0)
			parentLevel=(Level)parent.getParentNode().getUserObject();
		Set<String> levelMembers=null;
		if(!this.phase.equals(Phase.TRAIN)) {
			if(parent.getDepth()!=0)
				levelMembers=this.scanLevelMembers(parent);			
		}
		switch(this.phase) {
			case TRAIN : 
				// Training records only the attribute names, as leaf nodes; the values are
				// ignored.
				for(String eachAttribute : attributes.keySet()) 
					parent.add(new TreeNode(new Attribute(eachAttribute),false));
			break;
			case UPDATE : 
				// A level named monitor_details is marked numerical on every update.
				if(currentLevel.getName().equals("monitor_details"))
					currentLevel.markNumericalPrediciton(true);
				if(jObject.keySet().contains("ID")) {
					if(parentLevel!=null)
						parentLevel.updateMeta(currentLevel.getName(), currentLevel.getCurrentCapacity(), this.timestamp, jObject.getString("ID"));
					else
						currentLevel.accumulateMeta(jObject.getString("ID")); 
				}
				double equivalent=0.0;
				for(String eachAttribute : attributes.keySet()) {
					try {
						// Values must be numeric; anything else is rejected as BAD_REQUEST naming
						// the attribute.
						equivalent=attributes.getDouble(eachAttribute);
						// A known attribute collects another snapshot; a new one becomes a leaf
						// seeded with this value.
						if(levelMembers!=null && levelMembers.contains(eachAttribute))
							((Attribute)this.getChildTree(eachAttribute, parent).getUserObject()).addEpisodeSnapshot(equivalent);
						else
							parent.add(new TreeNode(new Attribute(eachAttribute).setEpisodeSnapshot(equivalent),false));
					}catch(JSONException jsonException) {
						throw new MLException(StatusCode.BAD_REQUEST,eachAttribute+" does not have any episode equivalent recorded ! ",jsonException);
					}
				}
			break;
			case PREDICT : 
				double significance=-1.0;
				Attribute eachChildAttribute=null;
				JSONObject attributePredictions=new JSONObject();
				for(String eachAttribute : attributes.keySet()) {
					if(levelMembers.contains(eachAttribute)) {
							eachChildAttribute=(Attribute)this.getChildTree(eachAttribute, parent).getUserObject();
							try {
								// checkCurrentEpisode returns -1.0 when the attribute gives no
								// signal; only other values are reported.
								significance=eachChildAttribute.checkCurrentEpisode(attributes.getDouble(eachAttribute));
							}catch(JSONException jsonException) {
								throw new MLException(StatusCode.BAD_REQUEST,eachAttribute+" does not have any episode recorded ! ", jsonException);
							}
							if(significance!=-1.0)
								attributePredictions.put(eachAttribute, significance);
					}
					
				}
				// With no reported attribute the level is inactive, so its ancestors do not count
				// it.
				if(attributePredictions.length()==0)
					currentLevel.markStatus(false);					
				else {
					currentLevel.markStatus(true);
					currentLevel.updateCurrentCapacity();
					// monitor_details feeds its parent's pattern directly, so it expects a parent
					// Level.
					if(currentLevel.getName().equals("monitor_details")) 
						parentLevel.accumulateCurrentPattern("monitor_details",1.0);
					// The ID tells the members of a numerical level apart; framePredictions reads any
					// other level back by its name.
					if(jObject.has("ID") && currentLevel.isNumericalPredictionEnabled() && !currentLevel.getName().equals("monitor_details"))
						currentLevel.updateCurrentPredictions(jObject.getString("ID"), attributePredictions);
					else
						currentLevel.updateCurrentPredictions(currentLevel.getName(), attributePredictions);
				}
			break;
		}	
		return parent;
	}
	
	/**
	 * Collects child names; at depth one the children are read as Attributes, elsewhere as Levels,
	 * so the cast relies on the tree shape built in training.
	 */
	private Set<String> scanLevelMembers(TreeNode parent) throws MLException {
		int depth=parent.getDepth();
		int childCount=parent.getChildCount();
		Set<String> levelMembers=new HashSet<String>();
		for(int eachChild=0;eachChild < childCount;eachChild++) {
			if(depth==1)
				levelMembers.add(((Attribute)parent.getChildAt(eachChild).getUserObject()).getName());
			else
				levelMembers.add(((Level)parent.getChildAt(eachChild).getUserObject()).getName());
		}
		return levelMembers;
	}
	
	/**
	 * Finds the child with the given name by linear scan, using the same depth rule as
	 * scanLevelMembers; returns null when none matches.
	 */
	private TreeNode getChildTree(String key,TreeNode currentLevel) throws MLException {
		int depth=currentLevel.getDepth();
		int children=currentLevel.getChildCount();
		for(int eachChild=0;eachChild<children;eachChild++) {
			if(depth==1) {
				if(key.equals(((Attribute)currentLevel.getChildAt(eachChild).getUserObject()).getName()))
					return currentLevel.getChildAt(eachChild);
			}
			else {
				if(key.equals(((Level)currentLevel.getChildAt(eachChild).getUserObject()).getName()))
					return currentLevel.getChildAt(eachChild); 
			}
		}
		return null;
	}
	
	/**
	 * Copies node and its descendants recursively with cloneNode, giving framePredictions its own
	 * tree shape to walk.
	 */
	private TreeNode getSubTree(TreeNode node,TreeNode subTree) throws MLException {
		subTree=(TreeNode)node.cloneNode();
		if(node.getChildCount()!=0) {
			 Enumeration<?> children=node.children();
			 while (children.hasMoreElements())
				 subTree.add(this.getSubTree((TreeNode)children.nextElement(),new TreeNode()));
		}
		return subTree;			
	}
	
	/**
	 * Reads the predictions stored on active Levels back into nested JSON; an inactive node
	 * returns the object it was given, which callers pass empty.
	 */
	private JSONObject framePredictions(TreeNode node,JSONObject framedPredicitons) throws MLException {
		int nodeDepth=node.getDepth();
		Level currentLevel=((Level)node.getUserObject());
		if(currentLevel.isStatus()) {
			if(currentLevel.isNumericalPredictionEnabled()) {
				// monitor_details stored its predictions under its own name, so that inner object
				// is unwrapped.
				if(currentLevel.getName().equals("monitor_details"))
					return currentLevel.getCurrentPredictions().getJSONObject("monitor_details");
				return currentLevel.getCurrentPredictions();
			}
			else if(nodeDepth==1)
				return currentLevel.getCurrentPredictions().getJSONObject(currentLevel.getName());
			else if(nodeDepth>1){
				TreeNode childNode=null;
				Level childLevel=null;
				HashMap<HashSet<String>,Double> relatedPredictions=null;
				Enumeration<?> children=node.children();
				while(children.hasMoreElements()) {
					childNode=(TreeNode)children.nextElement();
					childLevel=(Level)childNode.getUserObject();
					if(childLevel.isStatus()) {
					framedPredicitons.put(childLevel.getName(), this.framePredictions(childNode,new JSONObject()));
					if((relatedPredictions=currentLevel.getRelatedPredictions())!=null)
						framedPredicitons.put("predictions", relatedPredictions);
					}
				}	
			}
		}
		return framedPredicitons;
	}
	
	/**
	 * Builds the proof for one past timestamp: it walks active non-numerical Levels, skipping
	 * attribute leaves and numerical subtrees, and merges each match-capacity level's stored meta
	 * for that timestamp into that level's object.
	 */
	private JSONObject frameProof(TreeNode node,JSONObject framedProof,long timestamp) {
		Level currentLevel=((Level)node.getUserObject());
		if(currentLevel.isStatus() && !currentLevel.isNumericalPredictionEnabled()) {
			TreeNode childNode=null;
			Level childLevel=null;
			Enumeration<?> children=node.children();
			while(children.hasMoreElements()) {
				childNode=(TreeNode)children.nextElement();
				if(!(childNode.getUserObject() instanceof Level))
					continue;
				childLevel=(Level)childNode.getUserObject();
				if(childLevel.isStatus() && !childLevel.isNumericalPredictionEnabled()) 
					framedProof.put(childLevel.getName(), this.frameProof(childNode,new JSONObject(),timestamp));
			}
			if(currentLevel.isMatchCapacitiesEnabled()) {
				JSONObject meta=currentLevel.getProof(timestamp);
				for(String eachKey : meta.keySet())
					framedProof.put(eachKey,meta.get(eachKey));
			}
		}
		return framedProof;		
	}
	
	/**
	 * An empty set is ignored rather than clearing the result. The first non-empty set seeds it,
	 * and later ones narrow it: {1,2,3} then {2,3,4} leaves {2,3}, and an emptied result stays empty.
	 */
	private void intersectTimestamps(TreeSet<Long> currentProofTimestamps) {
		if(!currentProofTimestamps.isEmpty()) {
			if(this.proofTimestamps==null)
				this.proofTimestamps=currentProofTimestamps;
			else
				this.proofTimestamps.retainAll(currentProofTimestamps);
		}
		return;
	}
	
	/**
	 * Visits every node breadth first and resets the per-call state of each non-leaf, cast as a
	 * Level; leaves, such as attribute nodes, keep their state.
	 */
	protected void forgetCurrentState(TreeNode tree) {
		Enumeration<?> treeEnumeration=tree.breadthFirstEnumeration();
		TreeNode eachNode=null;
		while(treeEnumeration.hasMoreElements()) {
			if(!(eachNode=(TreeNode)treeEnumeration.nextElement()).isLeaf())
				((Level)eachNode.getUserObject()).forgetCurrentState();
		}
		return;
	}
	
}
