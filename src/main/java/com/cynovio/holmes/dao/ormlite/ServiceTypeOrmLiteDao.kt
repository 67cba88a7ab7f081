/*
 * Stores service types through an ORMLite Dao keyed by String, together with their template links,
 * their templates and the tasks that reference them. save rebuilds a type inside one batch. It
 * first deletes the stored row, its links and its templates, then creates the row again with its
 * display reference fields packed into two JSON strings, and finally saves each template and link.
 * replaceAll deletes the types missing from the new list, together with their tasks, before saving
 * every type in the list. Queries use the ORMLite query builder, and find combines equality
 * filters on columns.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.TemplateInfo
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.SelectArg
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.Callable

internal class ServiceTypeOrmLiteDao(private val serviceTypeDao: Dao<ServiceType, String>,
                                     private val templateInfoDao: TemplateInfoDao,
                                     private val serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao,
                                     private val taskDao: TaskDao) : ServiceTypeDao {

    override fun findAll(): List<ServiceType> = serviceTypeDao.queryForAll()

    /**
     * Uses an IN clause on the id column with the given set.
     */
    override fun findByIds(ids: Set<String>): List<ServiceType> =
            serviceTypeDao.queryBuilder().apply { where().`in`("id", ids) }.query()

    override fun findByName(serviceName: String): MutableList<ServiceType> {
        // The SelectArg is bound after the query is prepared, and the name is wrapped in % on both
        // sides, so "ab" matches any name that contains ab.
        val wildcardName = SelectArg()
        val preparedQuery = serviceTypeDao.queryBuilder().apply {
            where().like("name", wildcardName)
        }.prepare()
        wildcardName.setValue("%$serviceName%")
        return this.serviceTypeDao.query(preparedQuery)
    }

    override fun findByServiceGroup(serviceGroupId: String): List<ServiceType> =
            find(mapOf("groupId" to serviceGroupId))

    /**
     * Maps a type to its id so that replaceAll can collect the stored ids.
     */
    inner class ServiceTypeTransformer: Transformer<String, ServiceType> {
        override fun transform(src: ServiceType): String = src.id
    }

    override fun replaceAll(servicetypeList: List<ServiceType>) {
        // We have to delete from the database the Service Types not part of the new list
        val oldTypeIds = CollectionUtil.transform(findAll(), ServiceTypeTransformer()).toMutableList()
        for (type in servicetypeList) {
            oldTypeIds.remove(type.id)
        }
        // Tasks of removed types are deleted before the types themselves. For example, with X and
        // Y stored and a new list of Y and Z, the tasks of X are deleted, then X itself, and then
        // Y and Z go through save.
        if (oldTypeIds.isNotEmpty()) {
            taskDao.deleteByServiceTypeIds(oldTypeIds)
        }
        for (typeId in oldTypeIds) {
            serviceTypeDao.deleteById(typeId)
        }
        // Every listed type goes through the full rebuild in save, including types that have not
        // changed.
        save(servicetypeList)
    }

    override fun save(src: List<ServiceType>) {
        src.forEach { save(it) }
    }

    override fun create(src: ServiceType) {
        serviceTypeDao.create(src)
    }

    override fun find(params: Map<String, String>): List<ServiceType> {
        // Adds one eq clause per map entry. With two or more entries, and(n) joins the last n
        // clauses, so every pair must match; with a single entry, its one clause is used as it is.
        return serviceTypeDao.queryBuilder().apply {
            where().run {
                with(params.iterator()) {
                    while (hasNext()) {
                        val (key, value) = next()
                        eq(key, value)
                    }
                }
                if (params.size > 1) {
                    and(params.size)
                }
            }
        }.query()
    }

    override fun find(id: String): ServiceType? = serviceTypeDao.queryForId(id)

    /**
     * Throws DataNotFoundException instead of returning null.
     */
    override fun get(id: String): ServiceType = find(id) ?: throw DataNotFoundException("No Service Type with ID '$id' is found")

    override fun save(src: ServiceType) {
        serviceTypeDao.callBatchTasks(Callable {
            // The old row and its template data are removed first, so the type is created again
            // below rather than updated.
            delete(src)
            val referenceFields = src.mobileAndMaps

            if (referenceFields != null && referenceFields.isNotEmpty()) {
                // Sorts the array held by src in place, using the element type's own ordering.
                Arrays.sort(referenceFields)
                val fieldIds: MutableList<String> = ArrayList(referenceFields.size)
                val separators: MutableList<String> = ArrayList(referenceFields.size)
                for (i in referenceFields.indices) {
                    var separator = referenceFields[i].separator
                    // Fields with an empty or null separator or no field id are left out of both lists.
                    if (separator != null && separator.isNotEmpty() && referenceFields[i].field != null) {
                        val sepChars = separator.toCharArray()
                        referenceFields[i].field?.let { fieldIds.add(it) }
                        // The return-arrow symbol stands for a line break
                        if ('↵' == sepChars[0]) {
                            separator = "\n"
                        }
                        separators.add(separator)
                    }
                }
                // Both lists stay the same length and index-aligned, because a field id and its
                // separator are added together. When the reference array is null or empty, these
                // two strings keep whatever values src already had.
                src.taskDisplayReferenceFieldIdsString = GsonUtil.toJson(fieldIds)
                src.taskDisplayReferenceSeparatorsString = GsonUtil.toJson(separators)
            }
            serviceTypeDao.create(src)
            // Each template is saved and then linked to this type with its sequence and repeatable
            // flag; entries that have no template are skipped.
            src.templates?.let {

                for (templateInfo in it) {
                    templateInfo.template?.let { template ->
                        templateInfoDao.save(template)
                        serviceTypeTemplateInfoDao.save(ServiceTypeTemplateInfo(src, template,
                                templateInfo.sequence, templateInfo.repeatable))
                    }
                }
            }
            null
        })
    }

    override fun delete(serviceType: ServiceType): Int {
        // Returns 0 without touching any template data when no row has this id. Otherwise it
        // deletes the links by type id, then the listed templates, then the row, and returns the
        // count from that last delete.
        val existingType = serviceTypeDao.queryForId(serviceType.id)

        return if (existingType != null) {
            val templateInfoList = mutableListOf<TemplateInfo>()
            // Templates are taken from the passed object, not the stored row; a null template list
            // deletes no templates.
            serviceType.templates?.forEach { info ->
                info.template?.let { template ->
                    templateInfoList.add(template)
                }
            }
            serviceTypeTemplateInfoDao.deleteByServiceTypeId(existingType.id)
            templateInfoDao.delete(templateInfoList)
            serviceTypeDao.deleteById(existingType.id)
        } else {
            0
        }
    }

}
