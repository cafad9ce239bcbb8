/*
 * Drives the order endpoints end to end with MockMvc, sending each request as user u1 in a region
 * named for the test, so tests don't see each other's data. It covers create with items, list
 * conditions, sorting and paging, batch and single modify, get with linked item titles, delete,
 * the select list, the title cache and error statuses. Stored items are checked straight through
 * OrderItemRepository.
 */
package com.melmelor.example;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.melmelor.core.api.config.ApiConfigService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 示例服务的各项接口（每个测试使用自己的大区）
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExampleApiTest {

	@Autowired
	private MockMvc mvc;

	/**
	 * Reads item rows directly, to check what was stored apart from what the API returns.
	 */
	@Autowired
	private OrderItemRepository orderItemRepository;

	/**
	 * Supplies the max page size, used to build an order with more items than one page.
	 */
	@Autowired
	private ApiConfigService apiConfigService;

	/**
	 * Adds the user id and region headers the API takes the current user from, plus a JSON content
	 * type; without these headers requests get 401.
	 */
	private static MockHttpServletRequestBuilder as(String region,MockHttpServletRequestBuilder request) {
		return request.header("X-User-Id","u1").header("X-User-Region",region).contentType(MediaType.APPLICATION_JSON);
	}

	/**
	 * Posts the order in the region and returns the id read from the response, failing unless the
	 * status is 200.
	 */
	private String createOrder(String region,String json) throws Exception {
		String body=mvc.perform(as(region,post("/api/orders")).content(json)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		return JsonPath.read(body,"$.id");
	}

	/**
	 * An order with two items, used where saving, linking and deleting of items are checked.
	 */
	private static final String WITH_ITEMS="{\"title\":\"订单\",\"amount\":10,\"orderItemList\":[{\"name\":\"A\",\"quantity\":1},{\"name\":\"B\",\"quantity\":2}]}";

	@Test
	void createWithItemsAndInitialData(CapturedOutput output) throws Exception {
		// Region and creator are filled from the headers, and the second item gets sort 1,
		// following its place in the list.
		mvc.perform(as("create",post("/api/orders")).content(WITH_ITEMS)).andExpect(status().isOk())
				.andExpect(jsonPath("$.region").value("create")).andExpect(jsonPath("$.createUserId").value("u1"))
				.andExpect(jsonPath("$.orderItemList[1].sort").value(1));
		String id=createOrder("create",WITH_ITEMS);
		// Both items are stored with the new order id as pid and in the same region.
		assertEquals(2,orderItemRepository.findAllByPidAndRegion(id,"create").size());
		// The create also prints an audit line with method, path, user, status and the new id.
		assertTrue(output.getOut().contains("审计：POST /api/orders 操作人=u1 状态=200 操作结果=id="+id));
		// With initial=true and no body, the endpoint returns OrderService's template without
		// saving it, hence no id.
		mvc.perform(as("create",post("/api/orders?initial=true"))).andExpect(status().isOk())
				.andExpect(jsonPath("$.title").value("新订单")).andExpect(jsonPath("$.id").doesNotExist());
	}

	@Test
	void listWithConditionsOrderAndPaging() throws Exception {
		createOrder("list","{\"title\":\"甲\",\"amount\":5}");
		createOrder("list","{\"title\":\"乙\",\"amount\":15}");
		createOrder("list","{\"title\":\"丙\",\"amount\":25}");
		// Of the three amounts 5, 15 and 25, only 15 and 25 pass >= 10.
		String conditions="[{\"name\":\"amount\",\"operator\":\">=\",\"value\":10}]";
		// Page size 1, sorted by amount descending: the first page holds 丙 (25), and X-Total-Count
		// reports both matches.
		mvc.perform(as("list",get("/api/orders")).param("conditions",conditions).param("orderBy","amount desc").param("pageSize","1"))
				.andExpect(status().isOk()).andExpect(header().string("X-Total-Count","2")).andExpect(jsonPath("$[0].title").value("丙"));
		// pageNum 1 is the second page, so 乙 (15); the total header is not sent for this request.
		mvc.perform(as("list",get("/api/orders")).param("conditions",conditions).param("orderBy","amount desc").param("pageSize","1").param("pageNum","1"))
				.andExpect(header().doesNotExist("X-Total-Count")).andExpect(jsonPath("$[0].title").value("乙"));
		// Orders made in region list are not visible from another region.
		mvc.perform(as("other",get("/api/orders"))).andExpect(jsonPath("$.length()").value(0));
	}

	@Test
	void batchModify() throws Exception {
		String first=createOrder("batch","{\"title\":\"一\"}");
		String second=createOrder("batch","{\"title\":\"二\"}");
		// A PUT on the collection takes an array of partial orders, matched by id.
		mvc.perform(as("batch",put("/api/orders")).content("[{\"id\":\""+first+"\",\"title\":\"一改\"},{\"id\":\""+second+"\",\"title\":\"二改\"}]"))
				.andExpect(status().isOk());
		// The modified order keeps its region and records u1 as updater.
		mvc.perform(as("batch",get("/api/orders/"+second))).andExpect(jsonPath("$.title").value("二改"))
				.andExpect(jsonPath("$.region").value("batch")).andExpect(jsonPath("$.updateUserId").value("u1"));
		mvc.perform(as("batch",get("/api/orders/"+first))).andExpect(jsonPath("$.title").value("一改"));
	}

	@Test
	void getWithItemsAndLinkedTitle() throws Exception {
		String id=createOrder("get",WITH_ITEMS);
		// Each item gets the parent's title through the join in OrderItemService, so both show 订单.
		mvc.perform(as("get",get("/api/orders/"+id))).andExpect(status().isOk())
				.andExpect(jsonPath("$.orderItemList[*].name",containsInAnyOrder("A","B")))
				.andExpect(jsonPath("$.orderItemList[*].orderTitle",containsInAnyOrder("订单","订单")));
	}

	@Test
	void modifyChangesAddsAndDeletesItems() throws Exception {
		String body=mvc.perform(as("modify",post("/api/orders")).content(WITH_ITEMS)).andReturn().getResponse().getContentAsString();
		String id=JsonPath.read(body,"$.id");
		// Item ids are assigned on create and returned in the response.
		String itemA=JsonPath.read(body,"$.orderItemList[0].id");
		// Item A sent with its id is updated, the item without an id is added, and B, left out of
		// the list, is deleted.
		mvc.perform(as("modify",put("/api/orders/"+id)).content("{\"title\":\"订单2\",\"orderItemList\":[{\"id\":\""+itemA
				+"\",\"name\":\"A2\",\"quantity\":9},{\"name\":\"C\",\"quantity\":3}]}")).andExpect(status().isOk());
		// A2 keeps item A's id, so A was updated in place, not deleted and inserted again.
		mvc.perform(as("modify",get("/api/orders/"+id))).andExpect(jsonPath("$.title").value("订单2"))
				.andExpect(jsonPath("$.orderItemList[*].name",containsInAnyOrder("A2","C")))
				.andExpect(jsonPath("$.orderItemList[?(@.name=='A2')].id").value(itemA));
		// Two rows remain: A2 and C.
		assertEquals(2,orderItemRepository.findAllByPidAndRegion(id,"modify").size());
		// 未提交明细列表时明细保持不变
		mvc.perform(as("modify",put("/api/orders/"+id)).content("{\"title\":\"订单3\"}")).andExpect(status().isOk());
		assertEquals(2,orderItemRepository.findAllByPidAndRegion(id,"modify").size());
		// 明细多于一页时全部读出，修改时多余的全部删除
		int count=apiConfigService.getMaxPageSize()+1;
		// Names the items i0, i1 and so on; count is one more than the max page size.
		StringBuilder items=new StringBuilder("{\"title\":\"大单\",\"orderItemList\":[");
		for(int i=0;i<count;i++) {
			items.append(i>0?",":"").append("{\"name\":\"i").append(i).append("\"}");
		}
		String big=createOrder("modify",items.append("]}").toString());
		// If the max page size were 100, this expects 101 items with the last named i100.
		mvc.perform(as("modify",get("/api/orders/"+big))).andExpect(jsonPath("$.orderItemList.length()").value(count))
				.andExpect(jsonPath("$.orderItemList["+(count-1)+"].name").value("i"+(count-1)));
		// X has no id, so every stored item is deleted and X inserted; the count then reads 1.
		mvc.perform(as("modify",put("/api/orders/"+big)).content("{\"title\":\"大单\",\"orderItemList\":[{\"name\":\"X\"}]}")).andExpect(status().isOk());
		assertEquals(1,orderItemRepository.findAllByPidAndRegion(big,"modify").size());
	}

	@Test
	void deleteWithItems() throws Exception {
		String id=createOrder("delete",WITH_ITEMS);
		mvc.perform(as("delete",delete("/api/orders/"+id))).andExpect(status().isOk());
		mvc.perform(as("delete",get("/api/orders/"+id))).andExpect(status().isNotFound());
		// Deleting the order also removed its items.
		assertEquals(0,orderItemRepository.findAllByPidAndRegion(id,"delete").size());
	}

	@Test
	void selectListWithCondition() throws Exception {
		createOrder("select","{\"title\":\"苹果1\"}");
		createOrder("select","{\"title\":\"苹果2\"}");
		createOrder("select","{\"title\":\"香蕉\"}");
		// like 苹果% matches two titles; sorted by title descending with one row per page, the first
		// row is 苹果2, and the select row has no amount.
		mvc.perform(as("select",get("/api/order-select")).param("conditions","[{\"name\":\"title\",\"operator\":\"like\",\"value\":\"苹果%\"}]")
				.param("orderBy","title desc").param("pageSize","1"))
				.andExpect(status().isOk()).andExpect(header().string("X-Total-Count","2"))
				.andExpect(jsonPath("$[0].title").value("苹果2")).andExpect(jsonPath("$[0].amount").doesNotExist());
	}

	@Test
	void cachedTitlesAreKeptPerRegion() throws Exception {
		String id=createOrder("cache","{\"title\":\"缓存\"}");
		// The map is keyed by order id with the title as value.
		mvc.perform(as("cache",get("/api/order-titles"))).andExpect(status().isOk()).andExpect(jsonPath("$['"+id+"']").value("缓存"));
		String later=createOrder("cache","{\"title\":\"之后\"}");
		// An order created after the first read is missing, so the second call gets the map held
		// from the first call in this region.
		mvc.perform(as("cache",get("/api/order-titles"))).andExpect(jsonPath("$",not(hasKey(later))));
	}

	@Test
	void errorPaths() throws Exception {
		String id=createOrder("errors","{\"title\":\"错误\"}");
		// No user headers: 401 with a JSON body holding code and message.
		mvc.perform(get("/api/orders")).andExpect(status().isUnauthorized())
				.andExpect(jsonPath("$.code").value(401)).andExpect(jsonPath("$.message").value("当前操作人无效！"));
		mvc.perform(get("/api/order-titles")).andExpect(status().isUnauthorized());
		// Malformed JSON on create or modify gives 406.
		mvc.perform(as("errors",post("/api/orders")).content("{bad")).andExpect(status().isNotAcceptable());
		mvc.perform(as("errors",put("/api/orders/"+id)).content("{bad")).andExpect(status().isNotAcceptable());
		// An unknown id and an order from another region both give 404.
		mvc.perform(as("errors",get("/api/orders/nope"))).andExpect(status().isNotFound());
		mvc.perform(as("other",get("/api/orders/"+id))).andExpect(status().isNotFound());
		// POST is not mapped on a single order or on the cache, so 405, and the order path also
		// puts 405 in the JSON code.
		mvc.perform(as("errors",post("/api/orders/"+id))).andExpect(status().isMethodNotAllowed()).andExpect(jsonPath("$.code").value(405));
		mvc.perform(as("errors",post("/api/order-titles"))).andExpect(status().isMethodNotAllowed());
	}

	@Test
	void badConditionsAre406() throws Exception {
		// Not JSON, an unknown field, an operator outside the accepted ones, and a non-numeric
		// value for amount.
		String[] bad= {"nope","[{\"name\":\"nosuch\",\"operator\":\"=\",\"value\":1}]",
				"[{\"name\":\"title\",\"operator\":\"or 1=1\",\"value\":1}]","[{\"name\":\"amount\",\"operator\":\">\",\"value\":\"abc\"}]"};
		for(String conditions : bad) {
			// The order list and the select list both reject each of them with 406.
			mvc.perform(as("errors",get("/api/orders")).param("conditions",conditions)).andExpect(status().isNotAcceptable());
			mvc.perform(as("errors",get("/api/order-select")).param("conditions",conditions)).andExpect(status().isNotAcceptable());
		}
	}
}
