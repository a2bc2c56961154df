package org.zaltarix;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  代表一个数据库表，
  这个类被设计用来取代各种传统形式的冗余的VO类
*/
/*
 * 你可以在表中添加一个新行，然后获得这一行的id值，从而通过这个id操作该行，
 * 也可以通过SQL语句根据条件查询表中的数据进行操作。
 * 可以将它当 做一个简单的”数据库对象”来使用.
 * */

public class SqlTable extends SqlSet{
	private static final Pattern sTblNameSqlReg =
		Pattern.compile("\\s+?FROM\\s+?`?([^\\s`]+)`?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	private HashMap<String, String[]> ids;
	/**
	 * Keys are the row arrays themselves, and Java arrays hash and compare by identity, so a flag
	 * follows one row object, not equal contents; a copied row has no flags.
	 */
	private HashMap<String[], int[]> modifyFlags;
	private HashMap<String[], Boolean> newFlags, delFlags;
	private String tableName;
	private String[] columnNames;
	private String sql;
	
	//静态查询方法
	public static SqlSet getRow(String sql){
		return getFirstRow(sql);
	}
	
	public static SqlSet q(String sql){
		return queryAll(sql);
	}
	
	public static SqlSet q(String sql, int maxRs){
		return queryLimited(sql, maxRs);
	}
	
	public static SqlSet q(String sql, Object... params){
		return queryArgs(sql, params);
	}
	
	private void checkInit(){
		if(ids == null){
			ids = new HashMap<String, String[]>();
			modifyFlags = new HashMap<String[], int[]>(0);
			newFlags = new HashMap<String[], Boolean>(0);
			delFlags = new HashMap<String[], Boolean>(0);
		}
	}

	/**
	 * Takes the first word after the first FROM, without backticks, e.g. "SELECT a FROM `user`
	 * WHERE x=1" gives user; FROM must follow whitespace.
	 */
	private void getTableNameFromSql(String sql){
		Matcher m = sTblNameSqlReg.matcher(sql);
		if(m.find()){
			tableName = m.group(1);
		}
	}
	
	protected void resetModifyFlags(){
		modifyFlags.clear();
	}
	
	public SqlTable(String sql, int maxRs){
		super(sql, maxRs);
		this.sql = sql;
		getTableNameFromSql(sql);
		
		// Only this constructor insists on a table name; the DB constructor leaves tableName null
		// when no FROM is matched.
		if(tableName == null){
			throw new IllegalArgumentException("sql语句必须包含至少一个表名 .");
		}
	}
	
	/**
	 * <pre>
	   一个完整的表 
	   </pre>
	 * @param table 表名
	 * @param load load all data if parameter <b>load</b> set true, otherwise load the schema only.
	 */
	public SqlTable(String table, boolean load){
		this.tableName = table;
		items = new ArrayList<String[]>();
		// LIMIT 0 returns no rows but still gives the column metadata, so columns and columnNames
		// get filled.
		this.sql = load ?
				"SELECT * FROM `" + tableName + "` LIMIT " + maxRs //load all
				: "SELECT * FROM `" + tableName + "` LIMIT 0"; //schema only
		// reload() clears ids, so the maps must exist first.
		checkInit();
		reload();
	}

	public SqlTable(DB db, String sql, int maxRs) {
		super(db, sql, maxRs);
		this.sql = sql;
		getTableNameFromSql(sql);
	}
	
	public String getTableName(){
		return tableName;
	}

	public static SqlTable getFirstRow(String sql){
		// With maxRs 1 the set is limited to a single row; the result is left positioned on it, or
		// null when empty.
		SqlTable ds = queryLimited(sql, 1);
		if(ds.getCount() > 0){
			ds.next();
		}else{
			ds = null;
		}
		return ds;
	}
	
	/**
	 * 当预期查询结果集只有一行时，call this method, but in safety, placed LIMIT clause in your sql.
	 * you can add simple <b>LIMIT 1</b> to your query statement.
	 * @param sql the query sql whith filled parameters, such as placeholders("?" holds its place).
	 * @param params to exchange place holders with the specified values.
	 * @return the set positioned at its first row, or null if nothing found.
	 */
	public static SqlSet getRow(String sql, Object... params){
		return getFirstRow(Util.fillSqlParams(sql, params));
	}
	
	public static SqlTable queryLimited(String sql, int maxRs){
		return new SqlTable(sql, maxRs);
	}
	
	public static SqlTable queryArgs(String sql, Object... params){
		return queryAll(Util.fillSqlParams(sql, params));
	}
	
	/*
	 * queryAll所做的操作，就是将sql语句做查询，将查询结果放到一个SqlTable对象中
	 *   并返回 
	 * */
	public static SqlTable queryAll(String sql){
		return new SqlTable(sql, 10000);
	}

	/*
	 * 读取各列的列名，并将列名和列号放入columns这个HashMap中
	 * */
	@Override
	protected void readMetaData(Cursor metaData) {
		int i = 0,
			len = metaData.getColumnCount();
		columnNames = new String[len];
		columns = new HashMap<String, Integer>(len);
		
		for(; i < len; i ++){
			columnNames[i] = metaData.getColumnName(i);
			// With duplicate column names the later index wins in columns, while columnNames keeps
			// every name.
			columns.put(columnNames[i], i);
		}
	}

	/**
	 * A row marked for deletion stays in items until save(), so normal iteration is refused while
	 * any delete is pending; save() walks the rows with nextIgnoreCheck() instead.
	 */
	@Override
	public boolean next() {
		if(delFlags.size() > 0)
			throw new IllegalStateException(
				"You should commit you delete action before iterating this set.");
		return super.next();
	}
	//不检查删除标记的遍历，供保存时使用
	protected boolean nextIgnoreCheck(){
		return super.next();
	}
	
	public boolean isModified(String rowId){
		String[] row = ids.get(rowId);
		return modifyFlags.containsKey(row);
	}
	
	public boolean isModified(int rowId){
		// Here the int is a row id value, not a position; isModifiedByRowIndex takes a position.
		String[] row = ids.get(rowId + "");
		return modifyFlags.containsKey(row);
	}
	
	protected boolean isModifiedByRowIndex(int rowIndex){
		String[] row = items.get(rowIndex);
		return modifyFlags.containsKey(row);
	}
	
	public boolean isModified(String[] row){
		return modifyFlags.containsKey(row);
	}
	
	public boolean isRemoved(String[] row){
		return delFlags.containsKey(row);
	}
	
	/*
	 * 设置某行某个cell的修改标记，当该行所有cell都恢复成未修改时，
	 * 清除该行的修改标记
	 * */
	public void setModified(String[] row, int cellIdx, boolean modified){
		if(modified){
			int[] cellFs = modifyFlags.get(row);
			if(cellFs == null){
				// One flag slot per column, allocated when the row's first cell is marked.
				cellFs = new int[columnNames.length];
				modifyFlags.put(row, cellFs);
			}
			cellFs[cellIdx] = 1;
		}else{
			int[] cellFs = modifyFlags.get(row);
			if(cellFs != null){
				cellFs[cellIdx] = 0;
				
				boolean hasModified = false;
				for(int i = 0; i < cellFs.length; i ++){
					if(cellFs[i] == 1){
						hasModified = true;
						break;
					}
				}
				if(hasModified == false){
					modifyFlags.remove(row);
				}
			}
		}
	}

	/*
	 * 根据列名找到列号，再设置该cell的修改标记
	 * */
	public void setModified(String[] row, String colName, boolean modified){
		int cellIdx = columns.get(colName);
		setModified(row, cellIdx, modified);
	}
	public void unmodified(String[] row){
		modifyFlags.remove(row);
	}
	public void setModified(String rowId, String colName, boolean modified){
		String[] row = ids.get(rowId);
		setModified(row, colName, modified);
	}
	
	public void setModified(int rowId, String colName, boolean modified){
		String[] row = ids.get(rowId+"");
		setModified(row, colName, modified);
	}
	
	/*
	 * 创建一个新的空行，加入到items中，并将光标移到该行
	 * */
	public String[] newRow(){
		// After adding, items.size() is the 1-based number of the new row, e.g. 3 rows plus this
		// one gives moveTo(4), index 3.
		String[] newRow = new String[columnNames.length];
		addRow(newRow);
		//更新下cursor
		moveTo(items.size());
		return newRow;
	}
	
	/**
	   添加一条行记录.
	 */
	public String[] addRow(Map<String, Object> m){
		Map.Entry<String, Object> entry = null;
		Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
		/**
		  value of cells
		 */
		String[] cells = new String[columnNames.length];
		while(it.hasNext()){
			entry = it.next();
			String k = entry.getKey();
			Integer idx = columns.get(k);

			if(idx != null){
				// Keys that are not columns are ignored; concatenation stores a null value as the
				// text "null".
				cells[idx] = entry.getValue() + "";
				setModified(cells, idx, true);
			}
		}
		// The flags were set on this same array before it was added, so they apply to the row once
		// it is in items.
		addRow(cells);
		return cells;
	}
	/**
	   同步添加到数据集合中去.
	 */
	protected SqlTable addRow(String[] newRow){
		items.add(newRow);
		newFlags.put(newRow, true);
		return this;
	}

	//以Map的形式修改表中某行的值
	public String[] modifyRow(Map<String, Object> m){
		// The map must hold an "id" entry naming a loaded row; without it this line throws.
		String[] row = ids.get(m.get("id").toString());
		Map.Entry<String, Object> entry = null;
		Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
		while(it.hasNext()){
			entry = it.next();
			String k = entry.getKey();
			Integer idx = columns.get(k);
			if(idx != null){
				row[idx] = entry.getValue() + "";
				setModified(row, k, true);
			}
		}
		return row;
	}
	
	/*
	 * 设置光标
	 * */
	public boolean moveTo(int rowNum){
		//传入参数1时，对应集合中第1个位置的下标是0，将rowNum减1刚好找到第1个元素
		//当rowNum等于0时，减1后是-1，也会认定为是找不到
		rowNum--;
		// rowNum is 1-based; 0 or anything past the last row clears the current row and returns
		// false.
		if(rowNum < 0 || rowNum >= items.size()) rowNum = -1;
		cursor = rowNum;
		//设置光标时，将当前行更新
		row = rowNum == -1 ? null : items.get(cursor);
		
		return rowNum != -1;
	}
	
	/**
	   move cursor to the row of specified rowid.
	 */
	public boolean moveTo(String rowId){
		String[] row = ids.get(rowId);
		return row == null ? false : moveTo(items.indexOf(row) + 1);
	}
	
	/**
	   判断该行是不是新行（在数据库中还没有真正被创建的行）
	   
	   @param row The row you are concern.
	   
	   @return TRUE if specified row is a new row, return FALSE 
	  		   otherwise.
	 */
	public boolean isNew(int row){
		// row is a position in items, not an id.
		String[] oRow = items.get(row);
		return newFlags.get(oRow) != null;
	}
	
	public boolean isNew(String[] row){
		return newFlags.get(row) != null;
	}
	
	/**
	 * 获得指定ID和列名对应的值.
	 * @param id 想要进行读取数据的ID值.
	 * @param name 想要进行读取的列的名字.
	 * @param def 默认值，当根据ID和列名查询到这个位置的数据为空时，
	 * 		  将此默认值返回.
	 * @return 表中某ID，某列名下对应的值
	 */
	public String get(String id, String name, String def){
		String[] cells = ids.get(id);
		if(cells == null){
			throw new NullPointerException("No row data for id:"+id+", name:"+name + " in table " + tableName);
		}
		
		Integer idx = columns.get(name);
		if(idx == null)
			throw new NullPointerException("column '"+name+"' not set!");
		String v = cells[idx];
		// def is returned only for a null cell; an empty string is returned as is.
		return v != null ? v : def;
	}

	@Override
	public String get(String id, String name){
		String[] cells = ids.get(id);
		if(cells == null){
			throw new NullPointerException("No row data for id:"+id+", name:"+name + " in table " + tableName);
		}
		
		Integer idx = columns.get(name);
		if(idx == null)
			throw new NullPointerException("column '"+name+"' not set!");
		String v = cells[idx];
		return v == null ? "" : v;
	}

	public int getInt(String id, String colName) {
		String s = get(id, colName);
		// An empty cell reads as 0; other non-numeric text makes parseInt throw.
		return Util.isEmpty(s) ? 0 : Integer.parseInt(s);
	}
	
	@Override
	public float getFloat(int id, String name){
		String[] cells = ids.get(id+"");
		
		if(cells == null){
			
			throw new NullPointerException("No row data for id:"+id+", name:"+name + " in table " + tableName);
			
		}
		
		Integer idx = columns.get(name);
		if(idx == null)
			throw new NullPointerException("column '"+name+"' not set!");
		String v = cells[idx];
		return v == null ? 0f : Float.parseFloat(v);
	}
	
	public void set(int id, String name, String v){
		String sid = id + "";
		String[] row = ids.get(sid);
		row[columns.get(name)] = v;
		setModified(row, name, true);
	}
	
	public String[] set(int id, String name, Object v){
		String[] row = ids.get(id+"");
		row[columns.get(name)] = v == null ? "" : v.toString();
		setModified(id, name, true);
		return row;
	}
	
	
	public String[] set(String id, String name, Object v){
		String[] row = ids.get(id);
		row[columns.get(name)] = v == null ? "" : v.toString();
		setModified(id, name, true);
		return row;
	}
	
	public void set(int id, String name, int v){
		String[] row = ids.get(id+"");
		row[columns.get(name)] = v + "";
		setModified(id, name, true);
	}
	
	public void set(int id, String name, float v){
		String[] row = ids.get(id+"");
		row[columns.get(name)] = v + "";
		setModified(id, name, true);
	}
	
	//设置当前行的数据
	public void set(String name, boolean v) {
		row[columns.get(name)] = v ? "1" : "0";
		setModified(row, name, true);
	}

	public void set(String name, String v) {
		row[columns.get(name)] = v;
		setModified(row, name, true);
	}

	public void set(String name, Object v) {
		row[columns.get(name)] = v == null ? "" : v.toString();
		setModified(row, name, true);
	}

	public void set(String name, int v) {
		row[columns.get(name)] = v + "";
		setModified(row, name, true);
	}

	public void set(String name, float v) {
		row[columns.get(name)] = v + "";
		setModified(row, name, true);
	}
	
	/**
	   判断本表是否被修改，无论是修改了旧数据还是加入了新记录.
	   
	   @return TRUE if this table is modified, FALSE otherwise.
	 */
	public boolean isModified() {
		return !newFlags.isEmpty() || !modifyFlags.isEmpty();
	}

	/*
	 * 
	 * 将修改后的数据存入到map中
	 * */
	private void getModifiedField(Map map, Object[] row){
		int[] mds = modifyFlags.get(row);
		//判读该行是否已被标记为修改状态
		if(mds != null){
			int len = columnNames.length;
			for(int i = 0; i < len; i ++){
				if(mds[i] == 1){
					//                      键名                 键值
					map.put(columnNames[i], row[i]);
				}
			}
		}
	}
	
	/**
	   Save data changes of your editing.
	   
	   @return ID list of <b>ALL</b> saved rows.
	 */
	public Object[] save(){
		ArrayList<String[]> tmp = new ArrayList<String[]>(0);
		//存入到map中才有键和值的方式
		Map map = new HashMap();
		
		//创建一个集合，用于有新行添加修改
		ArrayList<String> al = new ArrayList<String>();
		
		//初始化光标，从第一行之前开始遍历
		reset();
		while(nextIgnoreCheck()){
			//del
			if(isRemoved(row)){
				if(row[columns.get("id")] != null){
					mDb.remove(tableName, row[columns.get("id")]);
				}
				/**
				   Use tmp to record removed rows, and 
				   after iterate this set, call removeInner(String[] deletedRow)
				   to clear the removed rows.
				 */
				tmp.add(row);
				
				//保持和rowset中的row数目一致.
				al.add(null);
			}
			//new
			else if(isNew(row)){
				/**
				   空行的所有列都没有键值,
				   所以判断map是否为空就可以决定是否是空行
				 */
				if(isModified(row)){
					getModifiedField(map, row);
					if(!map.isEmpty()){
						String id = mDb.insert(tableName, map);
						//避免多次重复执行
						//清除该行的isNew.
						newFlags.remove(row);
						//将新插入的行的ID和数据行在ids中建立一对一的映射关系
						onRowCreated(id + "", row);
						// A null id from insert is not added to the result, though the row has
						// already been mapped by onRowCreated.
						if(id != null)
							al.add(id);
					}
					modifyFlags.remove(row);
				}
				/**
				   对于空行,或者没有发生过值改变的新行
				  
				   这里将这些行放入临时数组，当从头遍历一次之后再统一处理，
				   防止在遍历时删除元素时发送错误
				 */
				else{
					//将未作过修改的新行先放入临时数组中
					tmp.add(row);
					//newFlags.get(row) != null是对新行的标识，这仅仅是新行而已，还并未在实际数据库中创建
					newFlags.remove(row);
					
					al.add(null);
				}
				
			}
			else if(isModified(row)){
				getModifiedField(map, row);
				//仅修改了非ID值时才真正去编辑.
				if(!map.isEmpty()){
					// The update needs the row's id to find its target, so the current id is added
					// when the id column itself was not edited.
					if(!map.containsKey(ID_NAME))map.put(ID_NAME, getString(ID_NAME));
					mDb.modify(tableName, map);
					// The result gets an id for each updated row and a null for each removed,
					// discarded or unchanged-but-flagged row; rows with no flags add nothing.
					al.add(getString(ID_NAME));
				}
				else al.add(null);
				//修改完成，清除修改的标记
				modifyFlags.remove(row);
			}
			
			// The one map is reused for every row, so it must be emptied before the next row
			// collects its changed cells.
			map.clear();
		}
		
		//遍历完成后，统一清除tmp中记录的行
		final int len = tmp.size();
		for(int i = 0; i < len; i ++){
			final String[] r = tmp.get(i);
			removeInner(r);
		}
		
		return al.toArray();
	}
	
	/**
	 * Update or insert the specified row to persistence store.
	 * @param row the row to be saved.
	 * @return If a new row is inserted, the newly generated ID is returned, 
	 * that is the value of <b>row[i]</b>, Otherwise, if an old row is updated, 
	 * the row of ID value, that is <b>row[i]</b> will be returned.
	 */
	public String save(String[] row){
		String id = null;
		Map map = new HashMap();
		if(isRemoved(row)){
			if(row[columns.get(ID_NAME)] != null)
				mDb.remove(tableName, row[columns.get("id")]);
			id = row[columns.get(ID_NAME)];
			removeInner(row);
		}
		//对于增加/修改状态 同时存在
		else if(isNew(row)){
			if(isModified(row)){
				getModifiedField(map, row);
				//对于空行 这里将不执行插入动作.
				if(!map.isEmpty()){
					id = mDb.insert(tableName, map).toString();
					//避免多次重复执行
					//清除该行的isNew.
					newFlags.remove(row);
					onRowCreated(id+"", row);
				}
				modifyFlags.remove(row);
			}else{
				//未作过修改的新行直接清除
				removeInner(row);
				newFlags.remove(row);
				id = row[columns.get(ID_NAME)];
			}
		}
		//仅仅是修改
		else if(isModified(row)){
			getModifiedField(map, row);
			if(!map.isEmpty()){
				id = row[columns.get(ID_NAME)];
				
				if(!map.containsKey(ID_NAME))map.put(ID_NAME, id.toString());
				
				mDb.modify(tableName, map);
			}
			
			modifyFlags.remove(row);
		}
		
		return id;
	}
	/**
	   保存游标所在的行
	 */
	public String saveCurrent()
	{
		return save(getCurrentRow());
	}
	/**
	   Mark specified row as deleted, 
	 
	   @param row The row to be marked deleted. NOTE: this row 
	       should be a valid row return by next() method of this table.
	 */
	@Override
	public void remove(String[] row){
		String rowid=row[columns.get(ID_NAME)];
		remove(rowid);
		
	}
	
	public String[] removeCurrent()
	{
		String[] r = getCurrentRow();
        remove(r);
        return r;
	}
	
	/**
	 * Queries the specified database with the given sql.
	 */
	public static SqlTable dbq(DB db, String sql){
		// Limited to 16 rows.
		return new SqlTable(db, sql, 16);
	}
	/**
	 * Same as getDBRow(DB, String), with placeholders filled by params.
	 */
	public static SqlTable getDBRow(DB db, String sql, Object... params){
		return getDBRow(db, Util.fillSqlParams(sql, params));
	}
	/**
	 * Queries the specified database and moves to the first row, returns null if nothing found.
	 */
	public static SqlTable getDBRow(DB db, String sql) {
		SqlTable ds = dbq(db, sql);
		if(ds.getCount() > 0){
			ds.next();
		}else{
			ds = null;
		}
		
		return ds;
	}
	
	public String save(String id) {
		return save(ids.get(id));
	}
	
	//新行创建后，写入其ID并建立ID到行的映射
	protected void onRowCreated(String id, String[] row){
		row[columns.get(ID_NAME)] = id + "";
		ids.put(id, row);
	}

	@Override
	protected void loadResultSet(Cursor resultSet){
		this.checkInit();

		final int len = columnNames.length;
		int idIdx = -1;
		if(columns.containsKey("id")){
			idIdx = columns.get("id");
		}
		
		while(resultSet.moveToNext()){
			// At most maxRs rows load, and a row past them throws, e.g. with maxRs 1 the second
			// row raises.
			if(getCount() >= this.maxRs)
				throw new RuntimeException("Max result size accured @" + getCount());
			
			String[] cols = new String[len];
			if(idIdx != -1){
				// The array is mapped before its cells are filled; that works because ids holds
				// the same array reference that is filled below.
				ids.put(resultSet.getString(idIdx), cols);
			}
			for(int i = 0; i < len; i ++){
				cols[i] = resultSet.getString(i);
			}
			items.add(cols);
		}
	}
	
	public void reload(){
		//清空原数据，然后重新加载数据
		items.clear();
		reset();
		ids.clear();
		newFlags.clear();
		delFlags.clear();
		row = null;
		Cursor cursor = null;
		try{
			//在所使用的数据库中执行sql查询，得到Cursor对象
			cursor = mDb.singleQuery(sql);
			
			/**
			   Init SqlTable's Meta Data.
			 */
			//读元数据,例如列名，列数
			readMetaData(cursor);
			/**
			   Load table's data
			 */
			//load数据集
			loadResultSet(cursor);
		}finally{
			// The cursor is closed even when the query, metadata or load step throws.
			mDb.closeQuery(cursor);
		}
		// Freshly loaded rows carry no edits, so old cell flags are dropped.
		resetModifyFlags();
	}
	
	/**
	   Clear resources of specified row, that is row status data,
	   row data.

	 */
	protected void removeInner(String[] row){
		// The id is read before the row is cleared out, since ids is keyed by it.
		String id = row[columns.get(ID_NAME)];
		// ArrayList.remove uses equals, which for arrays is identity, so only this exact row is
		// removed.
		items.remove(row);
		if(isNew(row)){
			newFlags.remove(row);
		}
		if(isModified(row)){
			modifyFlags.remove(row);
		}
		if(isRemoved(row)){
			delFlags.remove(row);
		}
		ids.remove(id);
	}
	//相对于removeInner(row)，这里不清除行数据，仅仅是清除其更新信息并标记为删除
	public String[] remove(String rowId) {
		String[] row = ids.get(rowId+"");
		//如果不为空，那么将这一行的旧标记数据清除
		if(row != null){
			if(modifyFlags.containsKey(row)){
				modifyFlags.remove(row);
			}
			if(newFlags.containsKey(row)){
				newFlags.remove(row);
			}
			//并将该行标记为已删除
			delFlags.put(row, true);
		}
		return row;
	}

	public void removeAtonce(String rowid){
		String[] row = remove(rowid);
		// Marks the row and writes the deletion to the database at once.
		save(row);
	}
	
	/**
	 * 根据ID号获取某行col列的值.
	 * @param id 行的ID
	 * @param colName 列名
	 * @param def 默认值
	 * @return 该cell的值，为空时返回默认值
	 */
	public String getColValById(int id, String colName, String def){
		String[] row=ids.get(id+"");
		String v = null;
		if(row!=null)
		{
			v=row[columns.get(colName)];
			if(v!=null)
				def = v;
		}
		return def;
	}
	
   /**
    * Peeks whether a row which holds <b>rowid</b> in <b>id</b> cell exists or not.
    * @param rowid The ID you want to test.
    * @return true if the ID exists, <br>
    * 		  false if not.
    */
	public boolean contains(String rowid){
		return this.ids.get(rowid) != null;
	}

	
	/**
	 * <pre>
   -----由键值可以找到对应行的值----------
	             根据指定的列的值，获得此行 
     </pre>
	 */
	
	public static class ColumnKeyableDataTable extends SqlTable{
		private HashMap<String, String[]> mMap;
		private String mKeyCol;
		
		/**
		 * 由于用户自定义一个键时，有可能会出现存储此键的cell的值为空，所建立
		 * 的键映射集合mMap还没来得及清空的情况，所以在此为其做一次清空。
		 * */
		public ColumnKeyableDataTable(DB db, String sql, String keyCol, int maxRs) {
			super(db, sql, maxRs);
			if(keyCol == null)
				throw new IllegalArgumentException("keyCol can not be null.");
			mKeyCol = keyCol;
			createKeyMap();
		}
		/**
		 * @param keyCol - the column or alias which will be used as key. 
		 * notice that the ColumnKeyableDataTable.createKeyMap() will run at once.
		 */
		public ColumnKeyableDataTable(String table, String keyCol, boolean load) {
			super(table, load);
			if(keyCol == null)
				throw new IllegalArgumentException("keyCol can not be null.");
			mKeyCol = keyCol;
			createKeyMap();
		}

		@Override
		protected void loadResultSet(Cursor resultSet) {
			super.loadResultSet(resultSet);
			createKeyMap();
		}

		@Override
		protected void onRowCreated(String id, String[] row) {
			super.onRowCreated(id, row);
			String k = row[columns.get(mKeyCol)];
			if(!Util.isEmpty(k)){
				mMap.put(k, row);
			}
		}

		private void createKeyMap() {
			/**
			   Fill the key/value map with mappings.
			*/
			if(mMap == null)
				mMap = new HashMap<String, String[]>();

			// reload() in the SqlTable(String, boolean) constructor calls the overridden
			// loadResultSet before mKeyCol is set, so this check skips that early pass and the
			// constructor builds the map afterwards.
			if(mKeyCol != null){
				mMap.clear();
				// next() throws while a delete is pending; if two rows share a key value, the later
				// row wins. The cursor is put back before the first row for the caller's iteration.
				while(this.next()){
					mMap.put(getString(mKeyCol), getCurrentRow());
				}
				reset();
			}
		}
		
		@Override
		public String[] remove(String rowId) {
			String[] row = super.remove(rowId);
			// super.remove only flags the row and leaves it in ids, so get can still read its key
			// here.
			String k = row == null ? null : get(rowId, mKeyCol, null);
			if(k != null)
				mMap.remove(k);
			return row;
		}
		
		@Override
		public String[] remove(int index){
			String[] row = items.get(index);
			if(row != null){
				String k = row[columns.get(mKeyCol)];
				mMap.remove(k);
				super.remove(index);
			}
			return row;
		}
		
		/**
		 * 当添加了新行后，将其中以用户自定义的键名作为键值做为键，新的数据行作为data值组对
		 * 加入到集合中
		 * */
		@Override
		protected SqlTable addRow(String[] newRow) {
			super.addRow(newRow);
			int cellIdx = columns.get(mKeyCol);
			String v = newRow[cellIdx];
			if(!Util.isEmpty(v)){
				mMap.put(v, newRow);
			}
			return this;
		}
		/**
		 * <pre>
        其中mKeyCol是自己定义的键名，colName中存储的只是正常的表格中的列名，
		   既然这里需要查找键，所以必须比较其相对应的键映射中是否存在，存在的话将原来的键先清除，
		   再将修改后的行重新放入到mMap中。
		   </pre>
		 */
		@Override
		public void setModified(String[] row, String colName, boolean modified) {
			super.setModified(row, colName, modified);
			// When the key column changes, the old key is found by a reverse scan and dropped,
			// then the row is mapped under its new value; the column name match ignores case.
			if(modified && mKeyCol.equalsIgnoreCase(colName)){
				int rowIdx = items.indexOf(row);
				String k = findKeyByIdx(rowIdx);
				mMap.remove(k);
				int cellIdx = columns.get(colName);
				mMap.put(row[cellIdx], row);
			}
		}
		
		/**
		 * 检测colKey是否建立了键值映射，
		 * 如果有，根据这个列值可以很快的定位到一个行位置，
		 * 将光标设起来.
		 * */
		@Override
		public boolean moveTo(String colKey){
			String[] r = mMap.get(colKey);
			return r == null ? false : moveTo(items.indexOf(r) + 1);
		}
		
		/**
		 * 根据某个键值，找到它相对应的行
		 * @param colKey 对应的键值
		 * @return 对应此键值的行
		 */
		public String[] getRowByKey(String colKey){
			return mMap.get(colKey);
		}
		/**
		 * 根据这个键值，找到它对应行对应列的值
		 * @param k	键值
		 * @param colName	列名
		 * @param def	默认值
		 * @return 该cell的值，为空时返回默认值
		 */
		public String getColValByKey(String k, String colName, String def){
			String[] row = getRowByKey(k);
			if(row != null){
				String v = row[columns.get(colName)];
				if(v != null)
					def = v;
			}
			return def;
		}
		
		/**
		 * 根据键值获取到其原有的id
		 * @param k 要查找的键值
		 * @return id，或在数据库中的主键
		 */
		public String getIdByKey(String k){
			String[] row = this.getRowByKey(k);
			return row == null ? null : row[columns.get(ID_NAME)];
		}
		
		private String findKeyByIdx(int idx){
			String[] target = items.get(idx);
			for(Map.Entry<String, String[]> e : mMap.entrySet()){
				if(e.getValue() == target){
					return e.getKey();
				}
			}
			return null;
		}
		
		/**
		 * 将某个键值对应的数据行标记为删除
		 * */
		public void removeBy(String colKey){
			String[] row = mMap.get(colKey);
			if(row != null)
				this.remove(row);
		}
		
		@Override
		public boolean contains(String colValOfRow){
			// Looks up by key column value, not by id.
			return mMap.containsKey(colValOfRow);
		}
		
		@Override
		public SqlSet reverse() {
			super.reverse();
			mMap.clear();
			while(this.next()){
				mMap.put(get(mKeyCol),getCurrentRow());
			}
			// Rebuilding the map used next(), so the cursor is put back before the first row.
			reset();//将光标移到第一行之前等待下一次执行
			return this;
		}
		
	}
	
}
