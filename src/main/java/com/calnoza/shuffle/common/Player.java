/*
 * Holds a player's nickname and an integer lifecycle state. The state is stored as given, so
 * callers are responsible for using the four constants.
 */
package com.calnoza.shuffle.common;

public class Player
{

	public static final int NOT_STARTED = 0;
	public static final int STARTED = 1;
	public static final int STOP_REQUESTED = 2;
	public static final int STOPPED = 3;
	/**
	 * Starts at 0, which equals NOT_STARTED. setState stores any int without checking it against
	 * the constants.
	 */
	protected int state;
	protected String nickName = "";
	
	public Player()
	{
		
	}
	
	public Player(String nickName) 
	{
		this.nickName = nickName;
	}
	
	public void setNickName(String newNickName)
	{
		nickName = newNickName;
	}
	
	public String getNickName()
	{
		return nickName;
	}
	
	public void setState(int newState)
	{
		state = newState;
	}
	
	public int getState()
	{
		return state;
	}
	
}
