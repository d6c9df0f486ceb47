/*
 * Keeps one user's emergency-document records in memory and stores them in a file that is encoded
 * and then encrypted. startNewSection must run first: it sets the user, email and database key and
 * loads or creates the data. Later updates change the data in memory through the doAction
 * overloads, then writeDownDataBase saves the whole store. Asset files are copied in by copyFile.
 * processDelete removes an asset's files only when no other record in the current account still
 * uses its hash.
 */
package com.solverex.http.ed.core

import android.net.Uri
import android.os.Environment
import android.util.Log
import com.solverex.helper.CryptoHelper
import com.solverex.helper.OneWayList
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.getMimeType
import com.solverex.helper.hash
import com.solverex.utils.stringextensions.md5
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URLDecoder
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json

object EmergencyDocumentsManager {
    private var userId : String? = null
    private var userEmail : String? = null
    /**
     * The whole decoded store, which can hold several accounts; only the account whose user_id
     * matches userId is read or changed.
     */
    private var currentData : EDData? = null
    private  var currentDataInString : String? = null
    /**
     * Strips every "t_" from a hash, so "t_abc" becomes "abc"; getEDContent uses this both to
     * match assets and to pick which size to report.
     */
    private fun toValid(hash:String) = hash.replace("t_","")
    /**
     * md5 of "email_userId", which names the database file. It is null until startNewSection runs,
     * and writeDownDataBase does nothing while it is null.
     */
    internal var hashDBKey : String? = null
    // Number of non-overlapping occurrences of sub in this string
    private fun String.countMatches(sub: String): Int {
        return (length - replace(sub, "").length) / sub.length
    }
    /**
     * Counts how often each string appears, so ["a","b","a"] gives {a=2, b=1}.
     */
    private fun toOccurMap(assets: List<String>): Map<String, Int> {
        val map = HashMap<String, Int>()
        for (s in assets) {
            map[s] = (map[s] ?: 0) + 1
        }
        return map
    }
    fun startNewSection(userId:String, email:String):String{
        // Clears the previous user's data first, so a failed load cannot leave stale records
        // behind.
        currentData=null
        EmergencyDocumentsManager.userId = userId
        userEmail = email
        hashDBKey = "${email}_${userId}".md5()

        USBDiscoveryHelper.readFileByPath(".backup/emergency/db_${hashDBKey}").also { inputStream ->
            if (inputStream==null) {
                // No database file yet, so it starts with one empty account for this user and
                // saves it at once.
                currentData =  EDData(listOf(EDAcc(userId, listOf())))
                writeDownDataBase()
            }
            else{
                try {
                    // Reading reverses writeDownDataBase: the stream is passed through
                    // CryptoHelper with the same "email_userId" string, then CBOR gives a JSON
                    // string, then JSON gives EDData.
                    val source = CryptoHelper.getCipherInputStream(inputStream,"${email}_${userId}")
                    val inString = Cbor.decodeFromByteArray(String.serializer(), source.readBytes())
                    currentData =  Json.decodeFromString(EDData.serializer(), inString)
                    // A store that was saved by other users gets an empty account added for this
                    // user. The change is saved on the next write.
                    if (currentData?.acc?.any { it.user_id.equals(EmergencyDocumentsManager.userId,true) } == false){
                        val tmp : MutableList<EDAcc> = currentData!!.acc.toMutableList()
                        tmp.add(EDAcc(userId, listOf()))
                        currentData = currentData!!.copy(acc = tmp.toList())
                    }


                }
                catch (e : Exception){
                    e.printStackTrace()
                    // Any read or decode error replaces the stored data with a fresh empty account
                    // and saves it over the file.
                    currentData =  EDData(listOf(EDAcc(userId, listOf())))
                     writeDownDataBase()
                }
            }

        }
        return getCurrentDataJson()
    }
    fun isValidSection(id:String) = id.equals(userId,true)
    fun getCurrentDataJson():String{
        // Matches the user case-insensitively and encodes only that account. It returns "" when
        // nothing is loaded.
        return currentData?.acc?.first { it.user_id.equals(userId,true) }?.let {
            Json.encodeToString(EDAcc.serializer(), it).also { s ->
              currentDataInString = s
                return s
            }
        }?:""
    }

    fun updatePerson(id:String,name:String?,metaData: String?,action:Int){
        // Each update changes the data in memory, then saves the whole store, so these calls block
        // until the file copy is done.
        runBlocking {
            doUpdatePerson(id, name, metaData, action)
            writeDownDataBase()
        }
    }

    fun updateDocuments(
        email:String,
        pId:String,
        dId:String,
        type:String?,
        metadata:String?,
        assets:List<EDAsset>?,
        action: Int
    ){
        runBlocking {
            // email is used only to build hashes for new assets. The database key still uses the
            // email given to startNewSection.
            doUpdateDocuments(email,pId, dId, type, assets, action,metadata)
            writeDownDataBase()
        }

    }
    fun getEDContent(hash:String,key:String):Triple<InputStream,String,Long>? {
        return USBDiscoveryHelper.getEmergencyDocumentOriginalStream(hash,key)?.let {  inputStream ->
            var asset : EDAsset? = null
            // The labelled run lets the search stop at the first asset whose hash matches, across
            // all persons and documents.
            run outerLoop@{
                currentData?.acc?.forEach { acc ->
                    if (acc.user_id.equals(userId,true).not()) return@forEach
                    acc.deps.forEach { dep ->
                        dep.docs.forEach { doc ->
                            asset = doc.assets.firstOrNull { it.hash.equals(toValid(hash),true) }
                            if (asset!=null)
                                return@outerLoop
                        }
                    }
                }
            }
            asset?.let {
                // A prefixed hash reports t_size, and a plain one reports size. For example,
                // "t_abc" differs from "abc" after toValid, so t_size is used.
                Triple(inputStream, it.mimetype!!, (if (toValid(hash).equals(hash,true)) it.size else it.t_size)!!)
            }
        }
    }
    /**
     * Exports every asset of the matching document, using its hash and file name, with the given
     * key to desPath.
     */
    fun export(pId:String,dId:String,key: String,desPath:String) {
        currentData?.acc?.firstOrNull { it.user_id.equals(userId,true) }?.let {
            it.deps.firstOrNull { it.id.equals(pId,true) }?.let { dep->
                dep.docs.firstOrNull { it.id.equals(dId,true) }?.let { doc->
                    doc.assets.forEach { asset->
                        USBDiscoveryHelper.exportEmergencyDocument(asset.hash!!,asset.name!!,key,desPath)
                    }
                }

            }
        }
    }

    fun checkExportDestinationExist(path:String): Int? {
        // The path is URL-decoded before the check, so encoded characters in the given part of the
        // path are resolved. The result is 1 or 0.
        var desFolder = "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_DOWNLOADS}/InfinitiKloud" + "/" +path
        desFolder = URLDecoder.decode(desFolder, "UTF-8");
        Log.d("USBDiscoveryModule","checkExportDestinationExist folder ${desFolder}")

        return if (File(Uri.parse(desFolder).path).exists()) 1 else 0
    }

    internal suspend fun doUpdatePerson(id:String,name:String?,metaData: String?,action: Int) {
        currentData?.let { data ->
            val accs = data.acc.map {
                if (!it.user_id.equals(userId,true))
                    it
                else{
                    it.copy(deps = doAction(it.deps,action,id,name,metaData))
                }
            }
            // Only the current user's account is rebuilt. Other accounts pass through unchanged.
            currentData = data.copy(accs)
        }
    }

    internal suspend fun  doUpdateDocuments(
        email: String,
        pId:String,
        dId:String,
        type:String?,
        assets:List<EDAsset>?,
        action: Int,
        metadata: String?,
    ) {
        currentData?.let { data ->
            val accs = data.acc.map {
                if (!it.user_id.equals(userId, true))
                    it
                else {
                    val newDeps = mutableListOf<EDDep>()
                    it.deps.forEach { dep->
                        if (dep.id.equals(pId, true))
                            // Only the person whose id matches pId gets its document list rebuilt.
                            // No new person is created when none matches.
                            newDeps.add(dep.copy(docs = doAction(email,dep.docs, action, dId, type, assets,metadata)))
                        else
                            newDeps.add(dep)
                    }
                    it.copy(deps = newDeps)
                }
            }
            currentData = data.copy(accs)
        }?:apply { currentData = null }
    }
    private suspend fun doAction(
        deps:List<EDDep>,
        action: Int, id:String,name:String?,metaData: String?):List<EDDep>{
        when (action) {
            // Create needs a name; with a null name the list comes back unchanged.
            EDActionName.ACTION_CREATE -> {
                //just create
                return name?.let { n->
                    deps.toMutableList().apply {
                        add(EDDep(id = id, name =n , docs = listOf(),metadata = metaData?:""))
                    }
                }?: deps
            }
            EDActionName.ACTION_UPDATE -> {
                //just update
                return deps.map {
                    if (it.id.equals(id,true))
                        // Update keeps the old name and metadata wherever the new value is null.
                        it.copy(name = name?:it.name, metadata = metaData?:it.metadata)
                    else it
                }
            }
            else -> {
                // Any other action deletes the person. Its assets' files are checked for deletion
                // before the list is filtered, so currentData still contains them when
                // processDelete counts.
                val allAssets = deps.filter { it.id.equals(id,true) }.flatMap { it.docs }.flatMap { it.assets }

                processDelete(allAssets)

                return deps.filterNot { it.id.equals(id,true) }
            }
        }
    }

    private suspend fun doAction(email: String, docs:List<EDDoc>, action: Int, dId:String, type:String?, assets:List<EDAsset>?, metadata: String?): List<EDDoc> {
        // New assets are copied in before the action is chosen, whatever the action. Create adds a
        // document only if both type and assets are non-null.
        val newAssets = processAssets(assets,email)
        when (action) {
            EDActionName.ACTION_CREATE -> {
                //just create
                return type?.let { t->
                    newAssets?.let { n->
                         docs.toMutableList().apply {
                            add(EDDoc(dId,t,metadata, n))
                        }.toList()

                    }?:docs
                }?: docs
            }
            EDActionName.ACTION_UPDATE -> {
                //just update
                val newDocs = mutableListOf<EDDoc>()
                docs.forEach {
                    if (it.id.equals(dId,true)) {
                        val willUseNewAssets = newAssets?:it.assets
                        // Old assets whose hash is missing from the new list are deleted. A null
                        // assets argument keeps the old list, so nothing is deleted.
                        val toDelete = it.assets.filterNot { oAsset
                            ->
                            willUseNewAssets.any { nAsset ->
                                nAsset.hash==oAsset.hash
                            }
                        }
                        processDelete(toDelete)
                        newDocs.add(it.copy(type = type?:it.type,metadata=metadata?:it.metadata, assets = willUseNewAssets))
                    }
                    else
                        newDocs.add(it)
                }
                return newDocs
            }
            else -> {
                // Any other action deletes the document and checks its assets' files for deletion.
                processDelete(docs.firstOrNull { it.id.equals(dId,true) }?.assets)
                return docs.filterNot { it.id.equals(dId,true) }
            }
        }
    }

    private suspend fun processDelete(assets:List<EDAsset>?){
        if (assets==null)  return
        // The JSON still includes the assets being removed. copyFile puts each hash in both hash
        // and path, so each use adds 2 to the count. Example: one doc uses hash H, so count is 2,
        // and 2/2 equals the map value 1, so the files are deleted. If a second doc also uses H,
        // the count is 4, and 4/2 = 2 ≠ 1, so the files are kept.
        toOccurMap(assets.mapNotNull { it.hash }).forEach {
            getCurrentDataJson().countMatches(it.key).also { count->
                if (count/2==it.value){
                    USBDiscoveryHelper.deleteFileSuspend(".backup/emergency/${it.key}")
                    USBDiscoveryHelper.deleteFileSuspend(".backup/emergency/t_${it.key}")
                }
            }
        }

    }
    private fun processAssets(input:List<EDAsset>?,email:String): List<EDAsset>? {
        if (input==null) return null
        // Only assets without a hash are copied, and the results are handed out in input order.
        val outPutList = OneWayList(input.asSequence().filter { it.hash == null }.map {
            runBlocking {
                copyFile(
                    it.tmp_path!!,
                    it.metadata,
                    it.id,
                    email
                )
            }
        })
        // Keeps the input order: each hash-less asset is replaced by the next copied result, and
        // assets that already have a hash are kept as they are.
        return input.asSequence().map {
            if (it.hash == null)
                outPutList.next()
            else it
        }.toList()
    }

    internal suspend fun copyFile(path:String,metaData: String?,id: String?,email:String): EDAsset {
        // The hash joins the file's MD5 with the md5 of the email, so the same file gives
        // different names for different emails.
        val hash = "${hash(path, "MD5")}${email.md5()}"
        val folderName = "emergency/${hash}"
        val file = File(path)
        // Copies the file and returns the size used as t_size. Both ctime and mtime below come
        // from lastModified, in seconds.
        val tSize = USBDiscoveryHelper.copyToEmergencyDocumentsSuspend(file,folderName,"${email}_${userId}")
        return EDAsset(
            id = id,
            hash = hash,
            name = file.name,
            size = file.length(),
            mimetype = getMimeType(path),
            ctime = file.lastModified()/1000,
            t_size = tSize,
            mtime = file.lastModified()/1000,
            path = folderName,
            metadata = metaData
        )
    }
    internal fun writeDownDataBase(){
        if (hashDBKey==null) return
        // Nothing is written when no data is loaded.
        val inString = Json.encodeToString(EDData.serializer(), currentData?:return)
        val bytes = Cbor.encodeToByteArray(String.serializer(), inString)

        // This is the reverse of the load in startNewSection: JSON, then CBOR, then a stream in
        // encrypt mode keyed with "email_userId". That stream replaces the db_ file.
        CryptoHelper.getCipherInputStream(ByteArrayInputStream(bytes),"${userEmail}_${userId}",
            Cipher.ENCRYPT_MODE).also {
            runBlocking {
                USBDiscoveryHelper.copyFile(it,".backup/emergency/db_$hashDBKey")
            }
        }
    }

}
