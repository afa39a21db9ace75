package axs.wsm.sap.sapInterface.idocs;

import axs.gui.util.SapTaskSettings;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocument;

import java.sql.Connection;
import java.util.Properties;

/**
 * Base for each IDoc type handler. Subclasses get the dao, settings and properties from the
 * SapParam passed in.
 */
public abstract class Idoc extends SapDataDescriptor {
	
	private final SapParam param;

	public Idoc(SapParam param) {
		this.param = param;
	}

	/**
	 * questo metodo viene invocato per ogni tipo di Idoc che deve
	 * essere processato
	 * @param idoc l'IDoc che deve essere processato
	 * @param tid il TID della transazione
	 * @param con la Connection al DB di Wsm
	 * @return l'idoc processato se e' stato elaborato correttamente,
	 * 		   null qualora ci fosse stato qualche problema
	 */
	public abstract Idoc processIdoc(IDocDocument idoc, String tid, Connection con);
	
    /**
     * getField matches by suffix, so any field whose name ends in SOURCE_SYS is returned.
     */
    public SapDataField getSourceSys() { return getField("SOURCE_SYS"); }

    protected SapParam getParam() {
		return param;
	}

	protected SapDao getDao() {
		return param.getDao();
	}
    
    protected SapTaskSettings getSettings() {
    	return param.getSettings();
    }
	
	protected Properties getProps() {
		return param.getProps();
	}
}
