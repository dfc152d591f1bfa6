/*
 * Handles script function calls by choosing a branch from the hash of the function name and
 * passing unmatched names to the parent bridge. Arguments arrive as an array of script values, and
 * results are written into a single script value. Returning true reports the call as handled. Many
 * branches depend on whether an SDK instance exists, and two helpers convert between script tables
 * and plain arrays for SDK calls.
 */
package app.script;

import app.engine.ScriptThread;
import app.game.SdkBridge;
import app.render.ScriptValue;
import app.script.table.ObjectList;
import app.support.profile.SyncGuard;
import app.support.text.DesCipher;

public class LuaFunctionBridge extends GameBridge
{
	@Override
	public boolean accept( ScriptThread thread,String name, Object params1, Object result )
	{
		ScriptValue[] params = (ScriptValue[])params1;
		ScriptValue ret = (ScriptValue)result;
		// script functions are dispatched by the hash code of their name
		int hash = name.hashCode();
		SyncGuard.guard();
		// A name is recognised only by its hash, so any other name with the same hash takes the
		// same branch. Labels with empty bodies are still reported as handled without touching
		// ret.
		switch(hash)
		{
		case -2059439812:
		{
			break;
		}
		case -1981477032:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getString();
			}
			break;
		}
		case -1910836419:
		case -1781387376:
		{
			break;
		}
		case -1626702538:
		{
			//流程状态
			SdkBridge sdk=SdkBridge.instance;
			// Without an SDK the state reads as 1, so the script always gets an int back here.
			if( sdk!=null)
			{
				ret.setInt(sdk.getState());
			}
			else
			{
				ret.setInt(1);
			}
			break;
		}
		case -1395648448:
		{
			int type=SdkBridge.gameType;
			break;
		}
		case -1252903675:
		{
			int type=SdkBridge.gameType;
			break;
		}
		case -897101779:
		{
			ret.setString("");
			break;
		}
		case -752410202:
		{
			break;
		}
		case -571663376:
		{
			// Passes the first two arguments as strings to DesCipher.encrypt and returns its
			// string; params must hold at least two entries.
			ret.setString(  DesCipher.encrypt( params[0].getString(),params[1].getString() ) );
			break;
		}
		case -542156326:
		{
			SdkBridge sdk=SdkBridge.instance;
			if( sdk!=null)
			{
				// ret becomes a table of the SDK's result strings, or null when there is no SDK or
				// no result.
				Object[] results=sdk.getResult();
				if(results!=null)
				{
					ret.assign(fromObjectArray(results));
				}
				else
				{
					ret.assign(null);
				}
			}
			else
			{
				ret.assign(null);
			}
			break;
		}
		case -455169927:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getArray();
			}
			break;
		}
		case -271136869:
		{
			break;
		}
		case -205956049:
		{
			//视频状态
			SdkBridge sdk=SdkBridge.instance;
			if( sdk!=null)
			{
				ret.setInt(sdk.getVideoState());
			}
			break;
		}
		case -184773223:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getString();
			}
			break;
		}
		case -78675942:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getString();
			}
			break;
		}
		case -65120089:
		{
			//sdk调用
			String key=params[0].getString();
			Object[] objs=null;
			// toObjectArray returns null unless the second argument is a table, so the SDK can
			// receive a null argument array. The arguments are read even when no SDK exists.
			objs=toObjectArray(params[1]);		
			SdkBridge sdk=SdkBridge.instance;
			if( sdk!=null )
				sdk.doAction( key,objs );
			break;
		}
		case 9398916:
		{
			break;
		}
		case 15409171:
		{
			params[0].getString();
			break;
		}
		case 262258903:
		{
			break;
		}
		case 352754746:
		{
			// Sets 0 only when no SDK is present; otherwise ret is left as it came in.
			if( SdkBridge.instance==null)
			{
				ret.setInt(0);
			}
			break;
		}
		case 480272212:
		{
			if( SdkBridge.instance!=null)
			{
				String msg=params[0].getString();
				ObjectList lst=params[1].getArray();
			}
			break;
		}
		case 568745496:
		{
			ret.setString(  DesCipher.decrypt( params[0].getString(),params[1].getString() ) );
			break;
		}
		case 812436464:
		{
			int type=SdkBridge.gameType;
			break;
		}
		case 959960023:
		{
			int type=SdkBridge.gameType;
			break;
		}
		case 1015686833:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getString();
			}
			break;
		}
		case 1493990405:
		case 1748943368:
		{
			break;
		}
		case 1840927117:
		{
			if( SdkBridge.instance==null)
			{
				ret.setObject(null);
			}
			break;
		}
		case 1861358248:
		{
			if( SdkBridge.instance!=null)
			{
				params[0].getObject();
			}
			break;
		}
		case 1878335171:
		{
			SdkBridge sdk=SdkBridge.instance;
			if( sdk!=null)
			{
				// The first argument becomes the only element of the action's argument array.
				sdk.doAction("playGC",new Object[]{params[0].getString()});
			}
			break;
		}
		case 1955144818:
		{
			int type=SdkBridge.gameType;
			break;
		}
		default:
			// Unmatched hashes go to the parent, and its return value is passed back as is.
			return super.accept( thread, name, params1, result );
		}
		
		// Every matched branch reports the call as handled, including those that write nothing to
		// ret.
		return true;
	}

	public static Object[] toObjectArray( ScriptValue list )
	{
		// 5: table value
		if( list.getType() != 5 )
			return null;
		
		// Every element is turned into its toString form, so the SDK receives only strings. An
		// empty table yields a zero-length array.
		ObjectList arr = list.getArray();
		Object[] result = new Object[arr.size()];
		for( int n = 0; n < arr.size(); n ++ )
		{
			result[n] = ((ScriptValue)arr.get( n )).toString();
		}
		return result;
	}
	
	public static ScriptValue fromObjectArray( Object objs[] )
	{
		{
			ObjectList olist = new ObjectList();
			// Each entry must be a String or the cast throws ClassCastException. objs must not be
			// null, and an empty array gives an empty table.
			for( int n = 0; n < objs.length; n ++ )
			{
				olist.add( new ScriptValue( (String)objs[n] ) );
			}
			return new ScriptValue( olist );
		}
	}

}
