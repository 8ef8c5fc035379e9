/*
 * Checked exception that carries a CODI error code, with subclasses for the codes callers catch
 * separately. create() maps a ZooKeeper or interrupt exception to the matching subclass, or to a
 * plain instance whose code exceptionToCode derives from the cause.
 */
package com.pelsavio.codi;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.BadVersionException;
import org.apache.zookeeper.KeeperException.ConnectionLossException;
import org.apache.zookeeper.KeeperException.NoChildrenForEphemeralsException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.KeeperException.NotEmptyException;

public class CODIException extends Exception {
	private static final long serialVersionUID = 3735131728032330479L;
	
	/**
	 * exceptionToCode never yields OK, IllegalLockState or CacheExpire; those codes have to be
	 * passed to the two-argument constructor.
	 */
	public static enum Code{
		OK,
		NoNode,
		NodeExist,
		NotEmpty,
		NoChildrenForEphemerals,
		BadVersion,
		ConnectionLoss,
		IllegalLockState,
		CacheExpire,
		Others
	}

	public static class IllegalState extends CODIException{
		private static final long serialVersionUID = 7482321227246458119L;
		
		public IllegalState() {
			super(Code.IllegalLockState,null);			
		}		
	}
	
	public static class NoNode extends CODIException{
		private static final long serialVersionUID = -3818245134602001299L;

		public NoNode(Throwable t) {
			super(Code.NoNode,t);			
		}		
	}
	
	public static class NodeExist extends CODIException{
		private static final long serialVersionUID = -6743045883344934730L;

		public NodeExist(Throwable t) {
			super(Code.NodeExist,t);			
		}		
	}
	
	public static class BadVersion extends CODIException{
		private static final long serialVersionUID = 8770925576224256281L;
		public BadVersion(Throwable t) {
			super(Code.BadVersion,t);			
		}		
	}
	
	public static class NotEmpty extends CODIException{
		private static final long serialVersionUID = -5457503500963438453L;
		public NotEmpty(Throwable t) {
			super(Code.NotEmpty,t);			
		}		
	}	
	
	public static class CacheExpire extends CODIException{
		private static final long serialVersionUID = -8945364962752299554L;

		public CacheExpire() {
			super(Code.CacheExpire,null);			
		}		
	}
	
	private Code code;
	
	/**
	 * Takes the code as given, even when it differs from what the cause would map to.
	 */
	public CODIException(Code code, Throwable t) {
		super(t);
		this.code=code;
	}

	/**
	 * The code is derived from the cause. Because exceptionToCode is overridable and runs inside
	 * this constructor, an override in a subclass runs before that subclass's fields are
	 * initialised.
	 */
	public CODIException(Throwable t) {
		super(t);
		code=exceptionToCode(t);
	}
	
	public Code getErrorCode(){
		return code;
	}
	
	/**
	 * Specific KeeperException subclasses are tested before KeeperException itself, so each
	 * reaches its own branch. ConnectionLoss and NoChildrenForEphemerals get a plain instance
	 * whose code still names them, e.g. a ConnectionLossException gives getErrorCode()
	 * ConnectionLoss; an InterruptedException or any other cause gives Others.
	 */
	public static CODIException create(Throwable t){
		if(t instanceof NoNodeException)
			return new NoNode(t);
		else if(t instanceof NodeExistsException)
			return new NodeExist(t);
		else if(t instanceof ConnectionLossException)
			return new CODIException(t);
		else if(t instanceof NotEmptyException)
			return new NotEmpty(t);
		else if(t instanceof NoChildrenForEphemeralsException)
			return new CODIException(t);
		else if(t instanceof BadVersionException)
			return new BadVersion(t);
		else if(t instanceof KeeperException)
			return new CODIException(t);
		else if(t instanceof InterruptedException)
			return new CODIException(t);
		else
			return new CODIException(t);
	}
	
	/**
	 * A null or unlisted throwable fails every instanceof test and maps to Others.
	 */
	protected Code exceptionToCode(Throwable t){
		Code code;
		
		if(t instanceof NoNodeException)
			code=Code.NoNode;
		else if(t instanceof NodeExistsException)
			code=Code.NodeExist;
		else if(t instanceof ConnectionLossException)
			code=Code.ConnectionLoss;
		else if(t instanceof NotEmptyException)
			code=Code.NotEmpty;
		else if(t instanceof NoChildrenForEphemeralsException)
			code=Code.NoChildrenForEphemerals;
		else if(t instanceof BadVersionException)
			code=Code.BadVersion;
		else if(t instanceof KeeperException)
			code=Code.Others;
		else
			code=Code.Others;
		return code;
	}
}
