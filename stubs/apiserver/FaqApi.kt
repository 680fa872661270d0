// Stand-in server endpoint faq.php (SupportActivity): the FAQ tree of data/plans/faq.json,
// {data:[{title, data:[...]} or {title, content}]}.
package apiserver

object FaqApi : Endpoint {
    override fun Handle(req: Request) = Response(200, ApiServer.DataFile("plans/faq.json").readBytes())
}
